// Stands in for the member portal the app talks to: benefits (ID cards, HSA and deductibles),
// find and compare, and settings (apps, dependents, profile, linked accounts). Not part of the app.
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Member data: idCards[] (per insured: insuredName, userId, medicalCard{planId,...}, ...),
 * plans[] (name, fullName, type, descriptiveText, logoURL, documents[]{id, name, html}),
 * hsa{carrierAccounts[], HSAAccounts[]}, externalApps[], dependents[], profile{},
 * externalAccounts[]. Shared data: transparency{doctors[], urgentCare[], hospitals[], ...}.
 */
final class PortalBenefits {

    private PortalBenefits() {
    }

    static void register(final PortalServer s) {
        PortalServer.Access m = PortalServer.Access.MEMBER;
        s.route("getMemberList", m, r -> memberList(s, r));
        s.route("getMemberCardDetails", m, r -> cardDetails(s, r));
        s.route("getUserPlans", m, r -> plans(s, r));
        s.route("getPlanDocument", m, r -> planDocument(s, r));
        s.route("getUserDeductibleAndHSACombined", m, r -> deductibles(s, r));
        s.route("transparency/getAllSpecialties", m, r -> specialties(s, r));
        s.route("transparency/getSurgicalProcedures", m, r -> PortalServer.success(
                PortalServer.list(tp(s), "surgicalProcedures")));
        s.route("transparency/getKaiserCategories", m, r -> kaiserCategories(s, r));
        s.route("transparency/getKaiserProcedures", m, r -> kaiserProcedures(s, r));
        s.route("transparency/getPhysicians", m, r -> map(s, r, "doctors"));
        s.route("transparency/getUrgentCareFacilities", m, r -> map(s, r, "urgentCare"));
        s.route("transparency/getHospitals", m, r -> map(s, r, "hospitals"));
        s.route("transparency/getPhysicianMPOIDetails", m, r -> group(s, r, "doctors"));
        s.route("transparency/getUrgentCareFacilityMPOIDetails", m, r -> group(s, r, "urgentCare"));
        s.route("transparency/getHospitalMPOIDetails", m, r -> group(s, r, "hospitals"));
        s.route("transparency/getPhysicianDetails", m, r -> details(s, r, "doctors", "npi"));
        s.route("transparency/getUrgentCareFacilityDetails", m, r -> details(s, r, "urgentCare", "id"));
        s.route("transparency/getHospitalDetails", m, r -> details(s, r, "hospitals", "providerID"));
        s.route("transparency/getRegionPrices", m, r -> regionPrices(s, r));
        s.route("getExternalApps", m, r -> externalApps(s, r));
        s.route("linkExternalApp", m, r -> linkApp(s, r));
        s.route("unlinkExternalApp", m, r -> unlinkApp(s, r));
        s.route("getDependents", m, r -> dependents(s, r));
        s.route("sendInvitation", m, r -> invite(s, r));
        s.route("getUserInformation", m, r -> profile(s, r));
        s.route("getExternalAccounts", m, r -> externalAccounts(s, r));
        s.route("getTermsAndConditions", m, r -> PortalServer.success(new JSONObject().put("text",
                s.settings().optString("accountTermsHTML", ""))));
        s.route("linkAccount", m, r -> linkAccount(s, r));
        s.route("provideAccountInformationNeeded", m, r -> moreInfo(s, r));
        s.route("deleteAccount", m, r -> deleteAccount(s, r));
    }

    private static String info(PortalServer s, String page) {
        return s.baseUrl() + PortalServer.API_PREFIX + "getInfoContent/" + page + "/";
    }

    private static final String[] CARD_KINDS = {"medicalCard", "dentalCard", "visionCard"};

    private static JSONObject memberList(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray cards = (JSONArray) s.expand(PortalServer.list(r.member, "idCards"));
        for (int i = 0; i < cards.length(); i++) {
            JSONObject insured = cards.getJSONObject(i);
            for (String kind : CARD_KINDS) {
                JSONObject c = insured.optJSONObject(kind);
                if (c != null) {
                    c.put("userId", insured.optString("userId"));
                    c.put("downloadURL", s.baseUrl() + "/files/card/" + insured.optString("userId") + "/"
                            + c.optString("planId") + ".pdf");
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("infoURL", info(s, "IDCards"));
        data.put("userCards", cards);
        return PortalServer.success(data);
    }

    /** The card of an insured person and plan, or null. */
    static JSONObject[] findCard(JSONObject member, String userId, String planId) throws JSONException {
        JSONArray cards = PortalServer.list(member, "idCards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject insured = cards.getJSONObject(i);
            if (!insured.optString("userId").equals(userId)) {
                continue;
            }
            for (String kind : CARD_KINDS) {
                JSONObject c = insured.optJSONObject(kind);
                if (c != null && c.optString("planId").equals(planId)) {
                    return new JSONObject[]{insured, c};
                }
            }
        }
        return null;
    }

    private static JSONObject cardDetails(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject[] found = findCard(r.member, r.param("userId", ""), r.param("planId", ""));
        if (found == null) {
            return PortalServer.failure("cardNotFound", "The ID card was not found.");
        }
        JSONObject data = (JSONObject) s.expand(found[1]);
        String base = s.baseUrl() + "/files/card/" + found[0].optString("userId") + "/" + found[1].optString("planId");
        data.put("insuredName", found[0].optString("insuredName"));
        data.put("userId", found[0].optString("userId"));
        data.put("downloadURL", base + ".pdf");
        boolean auto = found[1].optBoolean("isAutoRetrieved", false);
        data.put("isAutoRetrieved", auto);
        if (auto) {
            data.put("idCardFrontFaceURL", base + "-front.png");
            data.put("idCardBackFaceURL", base + "-back.png");
        }
        return PortalServer.success(data);
    }

    private static JSONObject plans(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray plans = PortalServer.list(r.member, "plans");
        JSONArray out = new JSONArray();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = (JSONObject) s.expand(plans.getJSONObject(i));
            JSONArray docs = new JSONArray();
            JSONArray all = PortalServer.list(p, "documents");
            for (int j = 0; j < all.length(); j++) {
                JSONObject d = all.getJSONObject(j);
                docs.put(new JSONObject().put("id", d.getString("id")).put("name", d.getString("name")));
            }
            p.put("documents", docs);
            out.put(p);
        }
        JSONObject data = new JSONObject();
        data.put("infoURL", info(s, "Descriptions"));
        data.put("plans", out);
        return PortalServer.success(data);
    }

    /** The document of a member's plans with the id, or null. */
    static JSONObject findDocument(JSONObject member, String id) throws JSONException {
        JSONArray plans = PortalServer.list(member, "plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject d = PortalServer.byId(plans.getJSONObject(i).optJSONArray("documents"), "id", id);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject planDocument(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject d = findDocument(r.member, r.param("documentID", ""));
        if (d == null) {
            return PortalServer.failure("documentNotFound", "The document was not found.");
        }
        String base = s.baseUrl() + "/files/doc/" + r.member.getString("username") + "/" + d.getString("id");
        JSONObject data = new JSONObject();
        data.put("url", base + ".html");
        data.put("downloadURL", base + ".pdf");
        data.put("downloadFilename", d.getString("name").replaceAll("[^A-Za-z0-9]+", "_") + ".pdf");
        return PortalServer.success(data);
    }

    /** GET /files/doc/USER/ID.html (the document's page) or .pdf (the same as a PDF). */
    static void serveDocument(PortalServer s, com.sun.net.httpserver.HttpExchange ex, String path) throws Exception {
        String[] parts = path.split("/");
        boolean pdf = path.endsWith(".pdf");
        JSONObject d = null;
        if (parts.length == 2 && (pdf || path.endsWith(".html"))) {
            synchronized (s.state()) {
                JSONObject member = s.findMember(parts[0]);
                d = member == null ? null : findDocument(member, parts[1].substring(0, parts[1].lastIndexOf('.')));
            }
        }
        if (d == null) {
            PortalServer.send(ex, 404, "text/html", "not found".getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
        } else if (pdf) {
            PortalServer.send(ex, 200, "application/pdf", PortalFiles.pdf(d.getString("name")), null);
        } else {
            PortalServer.send(ex, 200, "text/html;charset=UTF-8", ("<html><body><h1>" + d.getString("name") + "</h1>"
                    + d.optString("html", "") + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
        }
    }

    private static JSONObject deductibles(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject hsa = PortalServer.area(r.member, "hsa");
        JSONArray carriers = new JSONArray();
        JSONArray hsas = new JSONArray();
        JSONArray accounts = PortalServer.list(r.member, "externalAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            // an account whose link is in error keeps the balances last fetched (the app marks it)
            boolean error = "error".equals(a.optString("linkStatus")) && a.has("fetchedDate");
            if (!"linked".equals(a.optString("linkStatus")) && !error) {
                continue;
            }
            JSONObject v = (JSONObject) s.expand(a.optJSONObject("balances") == null ? new JSONObject()
                    : a.getJSONObject("balances"));
            v.put("name", a.optString("name"));
            v.put("userAccountID", a.optString("userAccountID"));
            v.put("linkStatus", a.optString("linkStatus"));
            v.put("linkErrorMessage", a.optString("linkErrorMessage", ""));
            v.put("fetchedDate", a.optString("fetchedDate", PortalServer.today()));
            v.put("infoURL", info(s, "Balances"));
            if ("hsa".equals(a.optString("type"))) {
                hsas.put(v);
            } else {
                JSONArray networks = v.optJSONArray("networks");
                for (int j = 0; networks != null && j < networks.length(); j++) {
                    JSONObject n = networks.getJSONObject(j);
                    fillRemaining(n, v.optString("planType"));
                    String chart = s.baseUrl() + "/files/chart/deductible-" + a.optString("userAccountID") + "-"
                            + n.optString("networkType") + "/";
                    n.put("vChartURL", chart + "v/");
                    n.put("hChartURL", chart + "h/");
                }
                carriers.put(v);
            }
        }
        JSONObject data = new JSONObject();
        data.put("hasLinkedAccount", carriers.length() + hsas.length() > 0);
        data.put("carrierAccounts", carriers);
        data.put("HSAAccounts", hsas);
        data.put("note", hsa.optString("note", ""));
        return PortalServer.success(data);
    }

    /**
     * Adds deductibleRemaining / outOfPocketRemaining to each member row from max and spent: the
     * member's maximum in a family embedded plan, else the plan's (the one the app shows).
     */
    private static void fillRemaining(JSONObject network, String planType) throws JSONException {
        String per = "familyEmbedded".equals(planType) ? "PerMember" : "PerPlan";
        JSONArray members = network.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            double max = parse(network.optString("deductibleMax" + per, "0"));
            double spent = parse(m.optString("deductibleSpent", "0"));
            m.put("deductibleRemaining", String.valueOf(Math.max(0, max - spent)));
            double oopMax = parse(network.optString("outOfPocketMax" + per, "0"));
            double oopSpent = parse(m.optString("outOfPocketSpent", "0"));
            m.put("outOfPocketRemaining", String.valueOf(Math.max(0, oopMax - oopSpent)));
        }
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.replace("$", "").replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject tp(PortalServer s) throws JSONException {
        return PortalServer.area(s.state(), "transparency");
    }

    private static JSONObject specialties(PortalServer s, PortalServer.Request r) throws Exception {
        Map<String, String> seen = new LinkedHashMap<String, String>();
        JSONArray docs = PortalServer.list(tp(s), "doctors");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            seen.put(d.getString("taxonomyID"), d.getString("specialtyName"));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : seen.entrySet()) {
            out.put(new JSONObject().put("taxonomyID", e.getKey()).put("name", e.getValue()));
        }
        return PortalServer.success(out);
    }

    private static JSONObject kaiserCategories(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray cats = PortalServer.list(tp(s), "kaiserCategories");
        JSONArray out = new JSONArray();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            out.put(new JSONObject().put("id", c.get("id")).put("name", c.getString("name")));
        }
        return PortalServer.success(out);
    }

    private static JSONObject kaiserProcedures(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject c = PortalServer.byId(PortalServer.list(tp(s), "kaiserCategories"), "id", r.param("category_id"));
        if (c == null) {
            return PortalServer.failure("categoryNotFound", "The service category was not found.");
        }
        return PortalServer.success(PortalServer.list(c, "procedures"));
    }

    private static String idKey(String kind) {
        return kind.equals("doctors") ? "npi" : (kind.equals("hospitals") ? "providerID" : "id");
    }

    private static String nameOf(JSONObject p) {
        return p.optString("fullName", p.optString("businessName", p.optString("hospitalName", "")));
    }

    /** The providers of a kind that match the request's box and filters. */
    private static List<JSONObject> matching(PortalServer s, PortalServer.Request r, String kind) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = PortalServer.list(tp(s), kind);
        double minLat = Double.parseDouble(r.param("minLat", "-90"));
        double maxLat = Double.parseDouble(r.param("maxLat", "90"));
        double minLon = Double.parseDouble(r.param("minLon", "-180"));
        double maxLon = Double.parseDouble(r.param("maxLon", "180"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            double lat = p.getDouble("lat");
            double lon = p.getDouble("lon");
            if (lat < minLat || lat > maxLat || lon < minLon || lon > maxLon) {
                continue;
            }
            if (r.has("firstName") && !p.optString("firstName").toLowerCase(Locale.US)
                    .startsWith(r.param("firstName").toLowerCase(Locale.US))) {
                continue;
            }
            if (r.has("lastName") && !p.optString("lastName").toLowerCase(Locale.US)
                    .startsWith(r.param("lastName").toLowerCase(Locale.US))) {
                continue;
            }
            // taxonomyID: the portal's specialty ids, a comma list; a doctor of any of them matches
            if (r.has("taxonomyID")
                    && !Arrays.asList(r.param("taxonomyID").split(",")).contains(p.optString("taxonomyID"))) {
                continue;
            }
            if (r.has("procedure") && (p.optJSONObject("prices") == null
                    || !p.getJSONObject("prices").has(r.param("procedure")))) {
                continue;
            }
            if (r.has("kaiser") && (p.optJSONObject("kaiserPrices") == null
                    || !p.getJSONObject("kaiserPrices").has(r.param("kaiser")))) {
                continue;
            }
            if (r.has("patientRating")) {
                String stars = String.valueOf(stars(p.optInt("rating", 0)));
                if (!("," + r.param("patientRating") + ",").contains("," + stars + ",")) {
                    continue;
                }
            }
            out.add(p);
        }
        return out;
    }

    /** Star levels as the app draws them: up to 51 one star, 65 two, 79 three, above four. */
    private static int stars(int rating) {
        return rating <= 51 ? 1 : rating <= 65 ? 2 : rating <= 79 ? 3 : 4;
    }

    /** Groups of providers share a cell of 0.01 degrees; the group key names the cell. */
    private static String cell(JSONObject p) throws JSONException {
        return String.format(Locale.US, "mpoi_%d_%d", Math.round(p.getDouble("lat") * 100), Math.round(p.getDouble("lon") * 100));
    }

    private static JSONObject map(PortalServer s, PortalServer.Request r, String kind) throws Exception {
        Map<String, List<JSONObject>> cells = new LinkedHashMap<String, List<JSONObject>>();
        for (JSONObject p : matching(s, r, kind)) {
            String c = cell(p);
            if (!cells.containsKey(c)) {
                cells.put(c, new ArrayList<JSONObject>());
            }
            cells.get(c).add(p);
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> e : cells.entrySet()) {
            List<JSONObject> ps = e.getValue();
            if (ps.size() > 1) {
                data.put(e.getKey(), new JSONArray().put(ps.size()).put(ps.get(0).getDouble("lat"))
                        .put(ps.get(0).getDouble("lon")));
                continue;
            }
            JSONObject p = ps.get(0);
            String extra;
            String price = "";
            String cases = "";
            if (kind.equals("hospitals")) {
                extra = String.valueOf(p.optInt("rating", 0));
                if (r.has("procedure")) {
                    JSONObject pr = p.getJSONObject("prices").getJSONObject(r.param("procedure"));
                    price = pr.optString("medicareAveragePayment");
                    cases = pr.optString("numberOfCases");
                } else if (r.has("kaiser")) {
                    price = p.getJSONObject("kaiserPrices").optString(r.param("kaiser"));
                } else {
                    price = p.optString("averagePrice", "0");
                }
            } else {
                extra = p.optString("specialtyName", "");
            }
            data.put("split" + p.getString(idKey(kind)), new JSONArray().put(0).put(p.getDouble("lat"))
                    .put(p.getDouble("lon")).put(p.getString(idKey(kind))).put(extra).put(price)
                    .put(nameOf(p)).put(cases));
        }
        return PortalServer.success(data);
    }

    private static JSONObject group(PortalServer s, PortalServer.Request r, String kind) throws Exception {
        String id = r.param("mpoiID", "");
        int offset = Integer.parseInt(r.param("offset", "0"));
        int limit = Integer.parseInt(r.param("limit", "50"));
        JSONArray out = new JSONArray();
        int index = 0;
        PortalServer.Request all = new PortalServer.Request();
        all.params.putAll(r.params);
        for (String k : new String[]{"minLat", "maxLat", "minLon", "maxLon"}) {
            all.params.remove(k);
        }
        for (JSONObject p : matching(s, all, kind)) {
            if (cell(p).equals(id)) {
                if (index >= offset && out.length() < limit) {
                    out.put(new JSONObject().put("id", p.getString(idKey(kind))).put("fullName", nameOf(p)));
                }
                index++;
            }
        }
        if (index == 0) {
            return PortalServer.failure("groupNotFound", "No providers were found at that place.");
        }
        return PortalServer.success(out);
    }

    private static JSONObject details(PortalServer s, PortalServer.Request r, String kind, String param)
            throws Exception {
        JSONObject p = PortalServer.byId(PortalServer.list(tp(s), kind), idKey(kind), r.param(param));
        if (p == null) {
            return PortalServer.failure("providerNotFound", "The provider was not found.");
        }
        return PortalServer.success(s.expand(p));
    }

    private static JSONObject regionPrices(PortalServer s, PortalServer.Request r) throws Exception {
        String zip = r.param("zipCode", "");
        if (!zip.matches("\\d{5}")) {
            return PortalServer.failure("invalidZip", "Enter a five-digit ZIP code.");
        }
        JSONObject regions = PortalServer.area(tp(s), "regions");
        JSONObject region = regions.optJSONObject(zip.substring(0, 3));
        double factor = region == null ? 1.0 : region.optDouble("factor", 1.0);
        JSONArray base = PortalServer.list(tp(s), "medicarePrices");
        JSONArray out = new JSONArray();
        for (int i = 0; i < base.length(); i++) {
            JSONObject b = base.getJSONObject(i);
            out.put(new JSONObject().put("name", b.getString("name"))
                    .put("nonFacPrice", String.format(Locale.US, "%.2f", b.getDouble("nonFacPrice") * factor)));
        }
        JSONObject data = new JSONObject();
        data.put("infoURL", info(s, "Costs"));
        data.put("zipCode", zip);
        data.put("medicarePrices", out);
        return PortalServer.success(data);
    }

    private static JSONObject externalApps(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray apps = PortalServer.list(r.member, "externalApps");
        JSONArray out = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            JSONObject v = new JSONObject();
            v.put("appID", a.getString("appID"));
            v.put("name", a.optString("name"));
            v.put("linkStatus", a.optBoolean("linked", false) ? "linked" : "unlinked");
            v.put("linkErrorMessage", a.optString("linkErrorMessage", ""));
            v.put("isUserDevice", a.optBoolean("isUserDevice", false));
            if (a.has("deviceName")) {
                v.put("deviceName", a.getString("deviceName"));
            }
            out.put(v);
        }
        JSONObject data = new JSONObject();
        data.put("infoURL", info(s, "ActivityDevicesApps"));
        data.put("userInstructions", s.settings().optString("appsInstructions", "Link an app to send your steps."));
        data.put("externalApps", out);
        return PortalServer.success(data);
    }

    /**
     * Starts linking: the authorization page of this server links the app and then redirects to
     * the callback URI with success=true.
     */
    private static JSONObject linkApp(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject app = PortalServer.byId(r.member.optJSONArray("externalApps"), "appID", r.param("appID"));
        if (app == null) {
            return PortalServer.failure("appNotFound", "The app was not found.");
        }
        String state = s.newKey();
        JSONObject pending = PortalServer.area(s.state(), "pendingAppLinks");
        pending.put(state, new JSONObject().put("username", r.member.getString("username"))
                .put("appID", app.getString("appID"))
                .put("callbackURI", r.param("callbackURI", "com.obberex://ActivityDevicesApps/")));
        String uri = s.baseUrl() + "/files/authorize?state=" + state;
        JSONObject data = new JSONObject();
        data.put("authorizationURI", uri);
        data.put("mobileAuthorizationURI", uri);
        return PortalServer.success(data);
    }

    private static JSONObject unlinkApp(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject app = PortalServer.byId(r.member.optJSONArray("externalApps"), "appID", r.param("appID"));
        if (app == null || !app.optBoolean("linked", false)) {
            return PortalServer.failure("notLinked", "The app is not linked.");
        }
        app.put("linked", false);
        app.put("unlinkedDate", PortalServer.today());
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject dependents(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject data = new JSONObject();
        data.put("infoURL", info(s, "Dependents"));
        data.put("dependents", s.expand(PortalServer.list(r.member, "dependents")));
        return PortalServer.success(data);
    }

    private static JSONObject invite(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject d = PortalServer.byId(r.member.optJSONArray("dependents"), "dependentID", r.param("dependentID"));
        if (d == null) {
            return PortalServer.failure("dependentNotFound", "The dependent was not found.");
        }
        if (d.optBoolean("signUpComplete", false)) {
            return PortalServer.failure("alreadyRegistered", "This dependent has already signed up.");
        }
        String email = r.param("emailAddress", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return PortalServer.failure("invalidEmail", "Enter a valid e-mail address.");
        }
        d.put("emailAddress", email);
        d.put("emailSentDate", PortalServer.now());
        PortalServer.list(s.state(), "outbox").put(new JSONObject().put("to", email).put("subject", "Invitation")
                .put("body", r.member.optString("firstName") + " invites you to sign up.").put("date", PortalServer.now()));
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject profile(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject p = PortalServer.area(r.member, "profile");
        JSONObject data = (JSONObject) s.expand(p);
        data.put("email", r.member.optString("email"));
        data.put("periodicEmailSummaryEnabled", p.optBoolean("periodicEmailSummaryEnabled", false));
        data.put("passwordPolicy", s.settings().optString("passwordPolicy", ""));
        data.put("eulaURL", s.baseUrl() + "/files/eula.html");
        if ("true".equals(r.param("useShio", "false"))) {
            String[] enc = PortalCipher.encrypt(r.member.getString("username"));
            data.put("ou", enc[0]);
            data.put("shio", enc[1]);
        }
        data.put("optOutTopics", PortalServer.list(r.member, "optOutTopics"));
        return PortalServer.success(data);
    }

    /** setUserInformation/ with a member session: the profile screen's changes. */
    static JSONObject setProfile(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject m = r.member;
        JSONObject p = PortalServer.area(m, "profile");
        String shio = r.param("shio", "");
        String newUsername = r.has("newou") ? PortalCipher.decryptOrNull(r.param("newou"), shio) : null;
        String newPassword = r.has("newop") ? PortalCipher.decryptOrNull(r.param("newop"), shio) : null;
        // the app sends the username (newou) unchanged on every save: only a new one is a change
        boolean sameUsername = newUsername != null && newUsername.trim().equals(m.getString("username"));
        boolean credentials = (r.has("newou") && !sameUsername) || r.has("newop");
        if (credentials) {
            if (r.has("accesstoken")) {
                PortalServer.Token t = s.accessTokens.get(r.param("accesstoken"));
                if (t == null || !t.valid() || !t.username.equalsIgnoreCase(m.getString("username"))) {
                    return PortalServer.failure("invalidToken", "The access token is not valid or has expired.");
                }
            } else if (r.has("cop")) {
                String current = PortalCipher.decryptOrNull(r.param("cop"), shio);
                if (current == null || !current.equals(m.optString("password"))) {
                    return PortalServer.failure("invalidCredential", "The current password is incorrect.");
                }
            } else {
                return PortalServer.failure("invalidCredential", "Enter the current password.");
            }
            if (r.has("newou") && (newUsername == null || newUsername.trim().isEmpty())) {
                return PortalServer.failure("invalidInput", "Enter a username.");
            }
            if (newUsername != null && !newUsername.trim().equalsIgnoreCase(m.getString("username"))
                    && s.findMember(newUsername.trim()) != null) {
                return PortalServer.failure("usernameTaken", "That username is already in use.");
            }
            if (r.has("newop")) {
                String problem = newPassword == null ? "Enter a new password." : PortalAccount.passwordProblem(s, newPassword);
                if (problem != null) {
                    return PortalServer.failure("passwordPolicy", problem);
                }
            }
        }
        if (r.has("newEmail") && !r.param("newEmail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return PortalServer.failure("invalidEmail", "Enter a valid e-mail address.");
        }
        // All checks passed: apply.
        if (r.has("newEmail")) {
            m.put("email", r.param("newEmail"));
        }
        if (r.has("topicOptOuts")) {
            applyTopicOptOuts(m, r.param("topicOptOuts"));
        }
        if (r.has("phoneNumbers")) {
            p.put("phoneNumbers", new JSONArray(r.param("phoneNumbers")));
        }
        if (r.has("homeAddress")) {
            p.put("homeAddress", new JSONObject(r.param("homeAddress")));
        }
        if (r.has("emailPreferences")) {
            p.put("emailPreferences", r.param("emailPreferences"));
        }
        if (r.has("periodicEmailSummary")) {
            p.put("periodicEmailSummary", Boolean.parseBoolean(r.param("periodicEmailSummary")));
        }
        if (r.has("optInChallengeCommunications")) {
            p.put("optInChallengeCommunications", Boolean.parseBoolean(r.param("optInChallengeCommunications")));
        }
        if (r.has("optInChallengeLeaderboard")) {
            p.put("optInChallengeLeaderboard", Boolean.parseBoolean(r.param("optInChallengeLeaderboard")));
        }
        JSONObject data = new JSONObject();
        if (credentials) {
            if (newUsername != null) {
                m.put("username", newUsername.trim());
            }
            if (newPassword != null) {
                m.put("password", newPassword);
            }
            // Credentials changed: old sessions and tokens end, a new session and tokens are issued.
            s.sessions.remove(r.session.key);
            PortalServer.Session session = s.newSession(m.getString("username"), false);
            r.responseHeaders.put("Set-Cookie", "sessionid=" + session.key + "; Path=/");
            data.put("sessionKey", session.key);
            PortalAccount.issueTokens(s, m, data);
        }
        return PortalServer.success(data);
    }

    /** "[[id, true|false], ...]" (true = opted out). */
    private static void applyTopicOptOuts(JSONObject m, String text) throws JSONException {
        JSONArray pairs = new JSONArray(text.trim().isEmpty() ? "[]" : text);
        JSONArray topics = PortalServer.list(m, "optOutTopics");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            JSONObject t = PortalServer.byId(topics, "id", String.valueOf(pair.get(0)));
            if (t != null) {
                boolean out = Boolean.parseBoolean(String.valueOf(pair.get(1)));
                t.put("isOptOut", out);
                t.put("dateOptedOut", out ? PortalServer.today() : "");
            }
        }
    }

    private static JSONObject externalAccounts(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray accounts = PortalServer.list(r.member, "externalAccounts");
        JSONArray out = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            JSONObject v = new JSONObject();
            v.put("accountID", a.getString("accountID"));
            v.put("name", a.optString("name"));
            v.put("linkStatus", a.optString("linkStatus", "unlinked"));
            v.put("linkErrorMessage", a.optString("linkErrorMessage", ""));
            if (a.has("userAccountID")) {
                v.put("userAccountID", a.getString("userAccountID"));
            }
            out.put(v);
        }
        JSONObject data = new JSONObject();
        data.put("infoURL", info(s, "HSACarrier"));
        data.put("externalAccounts", out);
        return PortalServer.success(data);
    }

    private static JSONObject linkAccount(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject a = PortalServer.byId(r.member.optJSONArray("externalAccounts"), "accountID", r.param("accountID"));
        if (a == null) {
            return PortalServer.failure("accountNotFound", "The account was not found.");
        }
        if (!r.has("username") || !r.has("password")) {
            return PortalServer.failure("invalidInput", "Enter the username and password of the account.");
        }
        JSONObject creds = a.optJSONObject("credentials");
        if (creds != null && !(r.param("username").equals(creds.optString("username"))
                && r.param("password").equals(creds.optString("password")))) {
            a.put("linkStatus", "error");
            a.put("linkErrorMessage", "The account username or password was not accepted.");
            if (!a.has("userAccountID")) {
                a.put("userAccountID", "ua" + a.getString("accountID"));
            }
            return PortalServer.failure("linkFailed", "The account username or password was not accepted.");
        }
        a.put("userAccountID", "ua" + a.getString("accountID"));
        a.put("linkErrorMessage", "");
        JSONObject data = new JSONObject();
        String question = a.optString("securityQuestion", "");
        if (!question.isEmpty()) {
            a.put("linkStatus", "pending");
            data.put("moreInformationNeeded", true);
            data.put("promptText", question);
            data.put("info", "The account asks one more question.");
        } else {
            a.put("linkStatus", "linked");
            a.put("fetchedDate", PortalServer.today());
            data.put("moreInformationNeeded", false);
        }
        return PortalServer.success(data);
    }

    private static JSONObject moreInfo(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject a = PortalServer.byId(r.member.optJSONArray("externalAccounts"), "accountID", r.param("accountID"));
        if (a == null || !"pending".equals(a.optString("linkStatus"))) {
            return PortalServer.failure("accountNotFound", "No link is waiting for information.");
        }
        JSONObject data = new JSONObject();
        if (!r.param("additionalInfo", "").trim().equalsIgnoreCase(a.optString("securityAnswer"))) {
            data.put("moreInformationNeeded", true);
            data.put("promptText", a.optString("securityQuestion"));
            data.put("info", "That answer was not accepted. Try again.");
            return PortalServer.success(data);
        }
        a.put("linkStatus", "linked");
        a.put("fetchedDate", PortalServer.today());
        data.put("moreInformationNeeded", false);
        return PortalServer.success(data);
    }

    private static JSONObject deleteAccount(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject a = PortalServer.byId(r.member.optJSONArray("externalAccounts"), "userAccountID",
                r.param("userAccountID"));
        if (a == null) {
            return PortalServer.failure("accountNotFound", "The linked account was not found.");
        }
        a.put("linkStatus", "unlinked");
        a.remove("userAccountID");
        a.put("linkErrorMessage", "");
        return PortalServer.success(new JSONObject());
    }
}
