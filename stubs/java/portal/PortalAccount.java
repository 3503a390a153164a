// Stands in for the member portal the app talks to: sign-in and account APIs. Not part of the app.
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Sign-in and account API names: globalLogin/, shardLogin/, testSession/, refreshToken/,
 * acknowledgeEULA/, registerUser/, setUserInformation/, initiatePasswordReset/, resetPassword/,
 * getClientExternalAuthConfig/, logout/, getInfoContent/PAGE/.
 */
final class PortalAccount {

    private PortalAccount() {
    }

    static void register(final PortalServer s) {
        s.route("globalLogin", PortalServer.Access.OPEN, r -> globalLogin(s, r));
        s.route("shardLogin", PortalServer.Access.OPEN, r -> shardLogin(s, r));
        s.route("testSession", PortalServer.Access.MEMBER, r -> testSession(s, r));
        s.route("refreshToken", PortalServer.Access.OPEN, r -> refreshToken(s, r));
        s.route("acknowledgeEULA", PortalServer.Access.MEMBER, r -> acknowledgeEULA(s, r));
        s.route("registerUser", PortalServer.Access.OPEN, r -> registerUser(s, r));
        s.route("setUserInformation", PortalServer.Access.REGISTRATION, r -> setUserInformation(s, r));
        s.route("initiatePasswordReset", PortalServer.Access.OPEN, r -> initiatePasswordReset(s, r));
        s.route("resetPassword", PortalServer.Access.OPEN, r -> resetPassword(s, r));
        s.route("getClientExternalAuthConfig", PortalServer.Access.OPEN, r -> clientConfig(s, r));
        s.route("logout", PortalServer.Access.MEMBER, r -> logout(s, r));
        s.route("getInfoContent", PortalServer.Access.OPEN, r -> infoContent(s, r));
    }

    private static JSONObject globalLogin(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject member;
        if (r.has("auth")) {
            JSONObject codes = s.state().optJSONObject("authCodes");
            String username = codes == null ? null : codes.optString(r.param("auth"), null);
            if (username == null) {
                return PortalServer.failure("invalidAuthCode", "The sign-in link is not valid or has been used.");
            }
            codes.remove(r.param("auth"));
            member = s.findMember(username);
            if (member == null) {
                return PortalServer.failure("invalidAuthCode", "The sign-in link is not valid or has been used.");
            }
        } else if (r.has("ou") && r.has("op") && r.has("shio")) {
            String username = PortalCipher.decryptOrNull(r.param("ou"), r.param("shio"));
            String password = PortalCipher.decryptOrNull(r.param("op"), r.param("shio"));
            member = s.findMember(username);
            if (member == null || password == null) {
                return PortalServer.failure("invalidCredentials", "The username or password is incorrect.");
            }
            if (!member.optBoolean("accountLocked", false)) {
                if (!password.equals(member.optString("password"))) {
                    int failed = member.optInt("failedLogins", 0) + 1;
                    member.put("failedLogins", failed);
                    int max = s.settings().optInt("maxFailedLogins", 5);
                    if (max > 0 && failed >= max) {
                        member.put("accountLocked", true);
                    } else {
                        return PortalServer.failure("invalidCredentials", "The username or password is incorrect.");
                    }
                } else {
                    member.put("failedLogins", 0);
                }
            }
        } else if (r.has("accesstoken")) {
            PortalServer.Token t = s.accessTokens.get(r.param("accesstoken"));
            if (t == null || !t.valid()) {
                if (t != null) {
                    s.accessTokens.remove(t.value);
                }
                return PortalServer.failure("invalidToken", "The access token is not valid or has expired.");
            }
            member = s.findMember(t.username);
            if (member == null) {
                return PortalServer.failure("invalidToken", "The access token is not valid or has expired.");
            }
        } else {
            return PortalServer.failure("missingCredentials", "Enter a username and password.");
        }

        String username = member.getString("username");
        long now = System.currentTimeMillis();
        String ticket = s.newKey();
        s.loginTickets.put(ticket, new PortalServer.Token(ticket, username + "|" + now,
                now + s.settings().optLong("loginTicketSeconds", 300) * 1000L));

        JSONObject data = new JSONObject();
        data.put("token", ticket);
        data.put("timestamp", String.valueOf(now));
        data.put("hostname", s.baseUrl());
        data.put("userName", username);
        boolean locked = member.optBoolean("accountLocked", false);
        boolean resetRequired = member.optBoolean("passwordResetRequired", false);
        data.put("accountLocked", locked);
        data.put("passwordResetRequired", resetRequired);
        data.put("passwordPolicy", s.settings().optString("passwordPolicy", ""));
        data.put("disallowGUICaching", s.settings().optBoolean("disallowGUICaching", false));
        data.put("disallowRootedDevices", s.settings().optBoolean("disallowRootedDevices", false));
        // No tokens until the sign-in can complete: a locked account or one that must first set a
        // new password (resetPassword/ issues them then) gets none.
        if (!locked && !resetRequired) {
            issueTokens(s, member, data);
        }
        return PortalServer.success(data);
    }

    /** Puts a new access token and refresh token for the member into data. */
    static void issueTokens(PortalServer s, JSONObject member, JSONObject data) throws JSONException {
        String username = member.getString("username");
        long now = System.currentTimeMillis();
        long accessExp = now + s.settings().optLong("accessTokenSeconds", 3600) * 1000L;
        long refreshExp = now + s.settings().optLong("refreshTokenSeconds", 2592000) * 1000L;
        PortalServer.Token access = new PortalServer.Token(s.newKey(), username, accessExp);
        PortalServer.Token refresh = new PortalServer.Token(s.newKey(), username, refreshExp);
        s.accessTokens.put(access.value, access);
        s.refreshTokens.put(refresh.value, refresh);
        data.put("accessToken", access.value);
        data.put("accessTokenExpiration", String.valueOf(accessExp));
        data.put("refreshToken", refresh.value);
        data.put("refreshTokenExpiration", String.valueOf(refreshExp));
    }

    private static JSONObject shardLogin(PortalServer s, PortalServer.Request r) throws Exception {
        PortalServer.Token ticket = r.has("token") ? s.loginTickets.remove(r.param("token")) : null;
        if (ticket == null || !ticket.valid()) {
            return PortalServer.failure("invalidToken", "The sign-in has expired. Please sign in again.");
        }
        String[] owner = ticket.username.split("\\|", 2);
        if (!owner[1].equals(r.param("timestamp"))) {
            return PortalServer.failure("invalidToken", "The sign-in has expired. Please sign in again.");
        }
        String username = r.has("ou") ? PortalCipher.decryptOrNull(r.param("ou"), r.param("shio", ""))
                : r.param("username");
        if (username == null || !username.equalsIgnoreCase(owner[0])) {
            return PortalServer.failure("invalidCredentials", "The sign-in does not match this user.");
        }
        JSONObject member = s.findMember(owner[0]);
        if (member == null || member.optBoolean("accountLocked", false)) {
            return PortalServer.failure("accountLocked", "This account is locked.");
        }
        if (member.optBoolean("passwordResetRequired", false)) {
            return PortalServer.failure("passwordResetRequired", "A new password must be set first.");
        }

        PortalServer.Session session = s.newSession(member.getString("username"), false);
        r.responseHeaders.put("Set-Cookie", "sessionid=" + session.key + "; Path=/");

        JSONObject data = new JSONObject();
        String[] enc = PortalCipher.encrypt(member.getString("username"));
        data.put("ou", enc[0]);
        data.put("shio", enc[1]);
        data.put("userName", member.getString("username"));
        data.put("clientGUID", member.optString("clientGUID", s.settings().optString("clientGUID", "")));
        data.put("firstName", member.optString("firstName"));
        data.put("lastName", member.optString("lastName"));
        data.put("dob", member.optString("dob"));
        data.put("gender", member.optString("gender"));
        data.put("eulaAcknowledged", member.optBoolean("eulaAcknowledged", false));
        data.put("eulaURL", s.baseUrl() + "/files/eula.html");
        data.put("allowAutoLogin", String.valueOf(member.optBoolean("allowAutoLogin", true)));
        data.put("allowBiometricAuthentication", String.valueOf(member.optBoolean("allowBiometricAuthentication", true)));
        // flags, as strings: the app compares them with "true"
        data.put("displayUsername", String.valueOf(member.optBoolean("displayUsername", true)));
        data.put("sessionKey", session.key);
        return PortalServer.success(data);
    }

    private static JSONObject testSession(PortalServer s, PortalServer.Request r) throws Exception {
        // the answer carries no EULA state: a session serves only once the EULA is acknowledged
        if (!r.member.optBoolean("eulaAcknowledged", false)) {
            return PortalServer.failure("eulaRequired", "Please accept the End User License Agreement.");
        }
        JSONObject data = new JSONObject();
        data.put("userName", r.member.getString("username"));
        data.put("disallowRootedDevices", s.settings().optBoolean("disallowRootedDevices", false));
        data.put("disallowGUICaching", s.settings().optBoolean("disallowGUICaching", false));
        data.put("clientGUID", r.member.optString("clientGUID", s.settings().optString("clientGUID", "")));
        return PortalServer.success(data);
    }

    private static JSONObject refreshToken(PortalServer s, PortalServer.Request r) throws Exception {
        PortalServer.Token t = r.has("refreshtoken") ? s.refreshTokens.remove(r.param("refreshtoken")) : null;
        if (t == null || !t.valid()) {
            return PortalServer.failure("invalidToken", "The refresh token is not valid or has expired.");
        }
        JSONObject member = s.findMember(t.username);
        if (member == null || member.optBoolean("accountLocked", false)) {
            return PortalServer.failure("invalidToken", "The refresh token is not valid or has expired.");
        }
        JSONObject data = new JSONObject();
        issueTokens(s, member, data);
        return PortalServer.success(data);
    }

    private static JSONObject acknowledgeEULA(PortalServer s, PortalServer.Request r) throws Exception {
        r.member.put("eulaAcknowledged", true);
        r.member.put("eulaAcknowledgedDate", PortalServer.today());
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject logout(PortalServer s, PortalServer.Request r) throws Exception {
        s.sessions.remove(r.session.key);
        r.responseHeaders.put("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject registerUser(PortalServer s, PortalServer.Request r) throws Exception {
        String memberId = PortalCipher.decryptOrNull(r.param("oid", ""), r.param("shio", ""));
        JSONObject member = null;
        JSONArray members = s.state().getJSONArray("members");
        for (int i = 0; i < members.length() && memberId != null; i++) {
            JSONObject m = members.getJSONObject(i);
            if (memberId.equalsIgnoreCase(m.optString("memberId"))
                    && r.param("firstName", "").trim().equalsIgnoreCase(m.optString("firstName"))
                    && r.param("lastName", "").trim().equalsIgnoreCase(m.optString("lastName"))
                    && r.param("dob", "").equals(m.optString("dob"))) {
                member = m;
            }
        }
        if (member == null) {
            return PortalServer.failure("userNotFound", "Active user not found.");
        }
        boolean registered = !member.optString("username", "").isEmpty();
        JSONObject data = new JSONObject();
        data.put("userIsAlreadyRegistered", registered);
        data.put("email", member.optString("email"));
        data.put("passwordPolicy", s.settings().optString("passwordPolicy", ""));
        data.put("disallowRootedDevices", s.settings().optBoolean("disallowRootedDevices", false));
        data.put("disallowGUICaching", s.settings().optBoolean("disallowGUICaching", false));
        if (registered) {
            String[] enc = PortalCipher.encrypt(member.getString("username"));
            data.put("ou", enc[0]);
            data.put("shio", enc[1]);
        } else if (!"y".equalsIgnoreCase(r.param("isRecoverUser", "n"))) {
            // The registration session ties step 2 (setUserInformation/) to this member.
            PortalServer.Session session = s.newSession("#" + member.getString("memberId"), true);
            r.responseHeaders.put("Set-Cookie", "sessionid=" + session.key + "; Path=/");
            data.put("sessionKey", session.key);
        }
        return PortalServer.success(data);
    }

    private static JSONObject memberById(PortalServer s, String memberId) throws JSONException {
        JSONArray members = s.state().getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (memberId.equals(members.getJSONObject(i).optString("memberId"))) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** Registration step 2 (registration session) or profile change (member session). */
    private static JSONObject setUserInformation(PortalServer s, PortalServer.Request r) throws Exception {
        if (r.session.registration) {
            JSONObject member = memberById(s, r.session.username.substring(1));
            if (member == null || !member.optString("username", "").isEmpty()) {
                return PortalServer.failure("invalidSession", "This registration has already been completed.");
            }
            String username = PortalCipher.decryptOrNull(r.param("newou", ""), r.param("shio", ""));
            String password = PortalCipher.decryptOrNull(r.param("newop", ""), r.param("shio", ""));
            if (username == null || username.trim().isEmpty() || password == null) {
                return PortalServer.failure("invalidInput", "Enter a username and password.");
            }
            if (s.findMember(username.trim()) != null) {
                return PortalServer.failure("usernameTaken", "That username is already in use.");
            }
            String problem = passwordProblem(s, password);
            if (problem != null) {
                return PortalServer.failure("passwordPolicy", problem);
            }
            member.put("username", username.trim());
            member.put("password", password);
            if (r.has("newEmail")) {
                member.put("email", r.param("newEmail"));
            }
            s.sessions.remove(r.session.key);
            return PortalServer.success(new JSONObject());
        }
        return PortalBenefits.setProfile(s, r);
    }

    private static JSONObject initiatePasswordReset(PortalServer s, PortalServer.Request r) throws Exception {
        String id = r.param("userIdentifier", "").trim();
        JSONObject member = null;
        JSONArray members = s.state().getJSONArray("members");
        for (int i = 0; i < members.length() && !id.isEmpty(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (!m.optString("username", "").isEmpty()
                    && (id.equalsIgnoreCase(m.optString("username")) || id.equalsIgnoreCase(m.optString("email")))) {
                member = m;
            }
        }
        if (member == null) {
            return PortalServer.failure("noActiveUser", "No active user was found for that username or e-mail.");
        }
        String temporary = "Tmp" + s.newKey().substring(0, 8) + "1";
        member.put("password", temporary);
        member.put("passwordResetRequired", true);
        member.put("accountLocked", false);
        member.put("failedLogins", 0);
        JSONObject mail = new JSONObject();
        mail.put("to", member.optString("email"));
        mail.put("username", member.getString("username"));
        mail.put("subject", "Password reset");
        mail.put("temporaryPassword", temporary);
        mail.put("body", "Sign in with the temporary password " + temporary + " and choose a new password.");
        mail.put("date", PortalServer.now());
        PortalServer.list(s.state(), "outbox").put(mail);
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject resetPassword(PortalServer s, PortalServer.Request r) throws Exception {
        String username = PortalCipher.decryptOrNull(r.param("ou", ""), r.param("shio", ""));
        JSONObject member = s.findMember(username);
        if (member == null) {
            return PortalServer.failure("invalidCredential", "The username or current password is incorrect.");
        }
        if (r.has("accesstoken")) {
            PortalServer.Token t = s.accessTokens.get(r.param("accesstoken"));
            if (t == null || !t.valid() || !t.username.equalsIgnoreCase(member.getString("username"))) {
                return PortalServer.failure("invalidToken", "The access token is not valid or has expired.");
            }
        } else {
            String current = PortalCipher.decryptOrNull(r.param("cop", ""), r.param("shio", ""));
            if (current == null || !current.equals(member.optString("password"))) {
                return PortalServer.failure("invalidCredential", "The username or current password is incorrect.");
            }
        }
        String password = PortalCipher.decryptOrNull(r.param("newop", ""), r.param("shio", ""));
        if (password == null) {
            return PortalServer.failure("invalidInput", "Enter a new password.");
        }
        String problem = passwordProblem(s, password);
        if (problem != null) {
            return PortalServer.failure("passwordPolicy", problem);
        }
        if (password.equals(member.optString("password"))) {
            return PortalServer.failure("passwordPolicy", "The new password must differ from the current one.");
        }
        member.put("password", password);
        member.put("passwordResetRequired", false);
        member.put("accountLocked", false);
        member.put("failedLogins", 0);
        PortalServer.Session session = s.newSession(member.getString("username"), false);
        r.responseHeaders.put("Set-Cookie", "sessionid=" + session.key + "; Path=/");
        JSONObject data = new JSONObject();
        data.put("sessionKey", session.key);
        issueTokens(s, member, data);
        return PortalServer.success(data);
    }

    /** Null when the password meets the policy, else the message. */
    static String passwordProblem(PortalServer s, String password) throws JSONException {
        int min = s.settings().optInt("passwordMinLength", 8);
        boolean letter = false;
        boolean digit = false;
        for (char c : password.toCharArray()) {
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        if (password.length() < min || !letter || !digit) {
            return s.settings().optString("passwordPolicy", "The password does not meet the policy.");
        }
        return null;
    }

    private static JSONObject clientConfig(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject clients = s.state().optJSONObject("clients");
        String id = r.param("clientID", "").trim();
        JSONObject client = null;
        if (clients != null) {
            for (Iterator<String> it = clients.keys(); it.hasNext(); ) {
                String k = it.next();
                // the code the member types, or the clientGUID the app stored from an earlier answer
                if (k.equalsIgnoreCase(id) || clients.getJSONObject(k).optString("clientGUID").equals(id)) {
                    client = clients.getJSONObject(k);
                }
            }
        }
        if (client == null) {
            return PortalServer.failure("clientNotFound", "No sponsor was found for that name.");
        }
        return PortalServer.success(s.expand(client));
    }

    private static JSONObject infoContent(PortalServer s, PortalServer.Request r) throws Exception {
        String page = r.pathArgs.isEmpty() ? r.param("page", "") : String.join("/", r.pathArgs);
        JSONObject content = s.state().optJSONObject("infoContent");
        if (content == null || !content.has(page)) {
            return PortalServer.raw(404, "text/html;charset=UTF-8", "");
        }
        return PortalServer.raw(200, "text/html;charset=UTF-8", (String) s.expand(content.getString(page)));
    }
}
