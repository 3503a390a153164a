/*
 * Drives the sign-in and account flows against the in-JVM portal: password sign-in, empty fields,
 * wrong passwords and locking, reuse of the session or tokens on restart, refresh tokens, the
 * biometric offer, the EULA, deep links with auth codes and logout. Each test pairs the printed
 * screen with settings read through UIHelper and the member's state on the portal. callPortal
 * posts to the portal's API directly with a session cookie, so a test can end or probe a session
 * outside the app, as a sign-out elsewhere would.
 */
package com.obberex.mhc;

import android.app.Application;
import android.widget.EditText;

import com.obberex.mhc.helpers.UIHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Sign-in and account jobs, from LoginActivity against the in-JVM portal server. */
public class SignInTest extends PortalSession {
    /**
     * The application context whose stored settings UIHelper reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void passwordSignInOpensHomeBuiltFromThePortal() throws Exception {
        String screen = signIn("jdoe", "Walk2Health1");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
        assertTrue(screen, screen.contains("Get your flu shot"));
    }

    @Test
    public void wrongPasswordStaysOnLoginWithThePortalsMessage() throws Exception {
        String screen = signIn("jdoe", "not-the-password");
        assertTrue(screen, screen.startsWith("[LoginActivity]"));
        assertTrue(screen, screen.contains("The username or password is incorrect."));
        assertFalse(screen, screen.contains("Get your flu shot"));

        // the server back door takes none but the app's own servers
        run("tap OK");
        screen = signInAgain("mhc.newhostname.user", "evil.example.com");
        assertTrue(screen, screen.contains("Unknown server https://evil.example.com"));
        assertEquals(portal.baseUrl(), UIHelper.getStoredValue(app, "login_server"));
    }

    @Test
    public void signInRefusesEmptyFieldsLockedAccountsAndLocksAfterFiveWrongTries() throws Exception {
        String screen = signIn("jdoe", "");
        assertTrue(screen, screen.startsWith("[LoginActivity]"));
        // An empty password shows the field error and sends nothing, so the portal's failedLogins
        // counter stays 0.
        assertEquals("This field is required", String.valueOf(((EditText) device.find("login_password")).getError()));
        assertEquals(0, portal.member("jdoe").getInt("failedLogins"));

        // An account the portal already holds as locked is refused with the portal's message.
        screen = signInAgain("lockedlee", "Locked2Out1");
        assertTrue(screen, screen.contains("Your account is locked. Please contact support."));
        run("tap OK");

        // Four wrong passwords leave the counter at 4, one short of the lock.
        for (int i = 1; i <= 4; i++) {
            screen = signInAgain("jdoe", "wrong" + i);
            assertTrue(screen, screen.contains("The username or password is incorrect."));
            run("tap OK");
        }
        assertEquals(4, portal.member("jdoe").getInt("failedLogins"));
        // The fifth wrong try locks the account on the portal.
        screen = signInAgain("jdoe", "wrong5");
        assertTrue(screen, screen.contains("Your account is locked. Please contact support."));
        assertTrue(portal.member("jdoe").getBoolean("accountLocked"));
        run("tap OK");
        // Once locked, even the right password stays on the login screen.
        screen = signInAgain("jdoe", "Walk2Health1");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("Your account is locked."));
    }

    @Test
    public void appStartSignsInAgainWithTheStoredSessionOrAccessToken() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String firstSession = UIHelper.getSession(app);

        // the session is still open on the portal: testSession/ lets the app straight in
        String screen = show("restart");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));
        assertEquals(firstSession, UIHelper.getSession(app));

        // the portal ended it: the stored access token signs in (globalLogin/ accesstoken, shardLogin/)
        endSessionOnPortal();
        // After the portal ends the session, the restart signs in with the stored access token and
        // stores a new session.
        screen = show("restart");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));
        assertNotEquals(firstSession, UIHelper.getSession(app));
    }

    @Test
    public void expiredAccessTokenIsRenewedWithTheRefreshTokenElseTheLoginFormShows() throws Exception {
        start(false);
        // An access token lifetime of 0 makes the token issued at this sign-in expire at once; the
        // lifetime goes back to 3600 right after, for the tokens issued later.
        portal.state().getJSONObject("portal").put("accessTokenSeconds", 0);
        signInAgain("jdoe", "Walk2Health1");
        portal.state().getJSONObject("portal").put("accessTokenSeconds", 3600);
        String refreshToken = UIHelper.getDecryptedValue(app, "refresh_token", "");

        endSessionOnPortal();
        // The expired access token makes the restart use the refresh token, and the stored refresh
        // token is replaced.
        String screen = show("restart");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));
        assertNotEquals(refreshToken, UIHelper.getDecryptedValue(app, "refresh_token", ""));

        // neither token is good any more: back to the login form
        logout();
        // With both lifetimes at 0, neither token works on the next start.
        portal.state().getJSONObject("portal").put("accessTokenSeconds", 0).put("refreshTokenSeconds", 0);
        signInAgain("jdoe", "Walk2Health1");
        endSessionOnPortal();
        screen = show("restart");
        // With neither token good, the restart falls back to the login form and the stored access
        // token is cleared to "".
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[sign_in_button]"));
        assertEquals("", UIHelper.getDecryptedValue(app, "access_token", ""));
    }

    @Test
    public void biometricOptInThenQuickSignInAfterLogout() throws Exception {
        // "--biometric" gives the device an enrolled sensor, so the opt-in screen follows sign-in.
        start("--biometric");
        String screen = signInAgain("jdoe", "Walk2Health1");
        assertTrue(screen, screen.startsWith("[RecommendBiometricAuthActivity]"));

        screen = show("tap enable_fp_link");
        assertTrue(screen, screen.startsWith("[BiometricAuthEnabledActivity]") && screen.contains("Biometric login is enabled"));
        assertEquals("true", UIHelper.getStoredValue(app, "use_bioauth", ""));
        screen = show("tap Done");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));

        screen = logout();
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[bioauth_loginView]"));
        // "fingerprint" accepts the open biometric prompt, which signs in without a password.
        screen = show("fingerprint");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));
    }

    @Test
    public void skippingTheBiometricOfferKeepsPasswordSignInOnly() throws Exception {
        start("--biometric");
        signInAgain("jdoe", "Walk2Health1");
        String screen = show("tap skip_link");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
        // Skipping stores use_bioauth as "false".
        assertEquals("false", UIHelper.getStoredValue(app, "use_bioauth", ""));

        screen = logout();
        // After logout, neither the biometric login view nor a prompt appears.
        assertTrue(screen, screen.startsWith("[LoginActivity]") && !screen.contains("[bioauth_loginView]")
                && !screen.contains("[biometric prompt]"));
        // asked once only
        screen = signInAgain("jdoe", "Walk2Health1");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
    }

    @Test
    public void eulaMustBeAcceptedBeforeTheAppOpens() throws Exception {
        String screen = signIn("newbie", "Fresh2Start1");
        assertTrue(screen, screen.contains("[eula_agreeButton]") && screen.contains("/files/eula.html"));
        screen = show("tap eula_disagreeButton");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && !screen.contains("[eula_agreeButton]"));
        // Disagreeing returns to login and leaves eulaAcknowledged false on the portal.
        assertFalse(portal.member("newbie").getBoolean("eulaAcknowledged"));

        // a new start with the stored session asks again
        screen = show("restart");
        assertTrue(screen, screen.contains("[eula_agreeButton]"));
        screen = show("tap eula_agreeButton");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
        assertTrue(portal.member("newbie").getBoolean("eulaAcknowledged"));
    }

    @Test
    public void deepLinksSignInWithAnAuthCodeAndOpenTheirPage() throws Exception {
        start(false);
        // a web link with no page part leaves the sign-in form as it is
        String screen = show("open com.obberex://Home/weba/");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[sign_in_button]"));

        // The auth code in the link signs in and opens the linked page, Points.
        screen = show("open com.obberex://Points/?auth=code-jdoe-1");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Points"));
        // The portal drops the code once it is used, so it works only once.
        assertFalse(portal.state().getJSONObject("authCodes").has("code-jdoe-1"));

        // signed in: the tracker-linking callback opens its success link at once
        screen = show("open com.obberex://ActivityDevicesApps/?success=true&successInAppLink=MessageCenter");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Notifications"));

        // a used code is refused with the portal's message
        logout();
        // After logout, the used code is refused with the portal's message and the login screen
        // stays.
        screen = show("open com.obberex://Home/?auth=code-jdoe-1");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("The sign-in link is not valid or has been used."));
    }

    @Test
    public void logoutEndsTheSessionAndTheNextStartAsksForThePassword() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String session = UIHelper.getSession(app);
        String screen = logout();
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[sign_in_button]"));
        // Logout clears the stored session to "".
        assertEquals("", UIHelper.getSession(app));
        // The old session cookie, sent to testSession/, now gets "failure" from the portal.
        assertEquals("failure", callPortal("testSession/", session));

        screen = show("restart");
        // The restart asks for the password, with the username already filled in.
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[login_username] jdoe"));
    }

    /** The drawer's Logout row, confirmed. */
    private String logout() throws Exception {
        // run opens the drawer's Logout row; show taps the confirm dialog's positive button and
        // returns the screen that follows.
        run("menu Logout");
        return show("tap confirmdialog_posButtonView");
    }

    /** The session ends on the portal (signed out elsewhere). */
    private void endSessionOnPortal() throws Exception {
        // The assertion stops the test early if the portal did not end the session.
        assertEquals("success", callPortal("logout/", UIHelper.getSession(app)));
    }

    private String callPortal(String api, String cookie) throws Exception {
        // Posts to /api/v3/<api> with the raw session value as the Cookie header; getInputStream
        // throws for an HTTP status of 400 or above.
        HttpURLConnection c = (HttpURLConnection) new URL(portal.baseUrl() + "/api/v3/" + api).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", cookie);
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        // The whole body is read as UTF-8 JSON, and only its "status" field is returned.
        return new org.json.JSONObject(body).getString("status");
    }
}
