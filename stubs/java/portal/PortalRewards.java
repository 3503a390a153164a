// Stands in for the member portal the app talks to: rewards (points, incentives, reimbursements,
// store, raffles, earned rewards, challenges). Not part of the app.
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Member data: rewardItems[] (incentives and points items), points{levels, pointsAdjustment,
 * activities}, reimbursements{planYears[]}, storeOrders[], raffleEntries{}, fulfillments[],
 * challenge{}. Shared data: store{welcomeMessage, items[]}, raffles[].
 */
final class PortalRewards {

    private PortalRewards() {
    }

    static void register(final PortalServer s) {
        PortalServer.Access m = PortalServer.Access.MEMBER;
        s.route("getPointsCombined", m, r -> points(s, r));
        s.route("getPaymentsCombined", m, r -> payments(s, r));
        s.route("getUserRewardItem", m, r -> rewardItem(s, r));
        s.route("setIncentiveCompleted", m, r -> setCompleted(s, r));
        s.route("setIncentiveNotApplicable", m, r -> setNotApplicable(s, r));
        s.route("getReimbursementPlanYears", m, r -> planYears(s, r));
        s.route("deleteReimbursementReceipt", m, r -> deleteReceipt(s, r));
        s.route("submitReimbursementPeriod", m, r -> submitPeriod(s, r));
        s.route("uploadReimbursementReceipt", m, r -> uploadReceipt(s, r));
        s.route("getUserStoreDetail", m, r -> storeDetail(s, r));
        s.route("getUserStorePurchaseHistory", m, r -> PortalServer.success(orders(r.member)));
        s.route("getStoreItemDetail", m, r -> storeItem(s, r));
        s.route("purchaseStoreItem", m, r -> purchase(s, r));
        s.route("getUserStorePurchaseDetail", m, r -> orderDetail(s, r));
        s.route("getUserRaffles", m, r -> raffles(s, r));
        s.route("getUserRaffleDetail", m, r -> raffleDetail(s, r));
        s.route("getUserRewardFulfillments", m, r -> PortalServer.success(
                s.expand(PortalServer.list(r.member, "fulfillments"))));
        s.route("getUserRewardFulfillmentDetail", m, r -> fulfillment(s, r));
        s.route("setUserRewardFulfillmentDetail", m, r -> setFulfillmentInput(s, r));
        s.route("getUserChallengeRaceCombined", m, r -> challenge(s, r));
    }

    static String money(double v) {
        return v == Math.rint(v) ? String.format(Locale.US, "$%.0f", v) : String.format(Locale.US, "$%.2f", v);
    }

    static String paymentString(JSONObject item) {
        int amount = item.optInt("paymentAmount", 0);
        return item.optBoolean("isPointsReward", false) ? amount + " points" : money(amount);
    }

    static boolean completed(JSONObject item) {
        return "C".equals(item.optString("statusCode", "A"));
    }

    static boolean notApplicable(JSONObject item) {
        return "N".equals(item.optString("statusCode", "A"));
    }

    /** The member's reward items of one kind (points or incentives). */
    static List<JSONObject> items(JSONObject member, boolean points) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = member.optJSONArray("rewardItems");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject it = all.getJSONObject(i);
            if (it.optBoolean("isPointsReward", false) == points) {
                out.add(it);
            }
        }
        return out;
    }

    static int pointsEarned(JSONObject member) throws JSONException {
        int total = PortalServer.area(member, "points").optInt("pointsAdjustment", 0);
        for (JSONObject it : items(member, true)) {
            if (completed(it)) {
                total += it.optInt("paymentAmount", 0);
            }
        }
        return total;
    }

    static double storeSpent(JSONObject member) throws JSONException {
        double spent = 0;
        JSONArray orders = member.optJSONArray("storeOrders");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (!"cancelled".equals(o.optString("orderStatus"))) {
                spent += o.optDouble("totalCost", 0);
            }
        }
        return spent;
    }

    /** Points earned less points spent in the store. */
    static int pointsBalance(JSONObject member) throws JSONException {
        return (int) Math.round(pointsEarned(member) - storeSpent(member));
    }

    static double earnedIncentives(JSONObject member) throws JSONException {
        double total = 0;
        for (JSONObject it : items(member, false)) {
            if (completed(it)) {
                total += it.optInt("paymentAmount", 0);
            }
        }
        return total;
    }

    private static JSONObject listEntry(JSONObject it) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("id", it.getInt("id"));
        e.put("itemID", it.optString("itemID"));
        e.put("itemType", it.optString("itemType", "incentive"));
        e.put("name", it.optString("name"));
        e.put("paymentAmount", it.optInt("paymentAmount", 0));
        e.put("paymentString", paymentString(it));
        e.put("frequencyText", it.optString("frequencyText", ""));
        if (completed(it)) {
            e.put("dateCompleted", it.optString("dateCompleted"));
        }
        return e;
    }

    private static JSONObject points(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject p = PortalServer.area(r.member, "points");
        JSONArray levels = p.optJSONArray("levels") == null ? new JSONArray() : p.getJSONArray("levels");
        int earned = pointsEarned(r.member);

        JSONObject completedLevel = null;
        JSONObject nextLevel = null;
        for (int i = 0; i < levels.length(); i++) {
            JSONObject l = levels.getJSONObject(i);
            if (l.optInt("pointThreshold", 0) <= earned) {
                completedLevel = l;
            } else if (nextLevel == null) {
                nextLevel = l;
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("currentLevelPoints", String.valueOf(earned));
        summary.put("pointsThisBenefitYear", String.valueOf(earned));
        summary.put("completedLevel", completedLevel == null ? "0" : completedLevel.optString("level", "1"));
        summary.put("completedLevelName", completedLevel == null ? "" : completedLevel.optString("name"));
        // the points still needed for the next level (the app's chart: current / (current + next))
        summary.put("nextLevelPoints", String.valueOf(nextLevel == null ? 0 : nextLevel.getInt("pointThreshold") - earned));
        summary.put("nextLevel", nextLevel == null ? "" : nextLevel.optString("level"));
        summary.put("nextLevelName", nextLevel == null ? "" : nextLevel.optString("name"));
        summary.put("nextLevelRewardText", nextLevel == null ? "" : nextLevel.optString("paymentString"));
        summary.put("maxedOut", nextLevel == null);
        summary.put("summaryDisplayText", nextLevel == null ? "You reached the top level."
                : "points to reach " + nextLevel.optString("name"));
        summary.put("summaryDescription", p.optString("summaryDescription", ""));

        JSONArray available = new JSONArray();
        JSONArray history = new JSONArray();
        JSONObject recommended = null;
        for (JSONObject it : items(r.member, true)) {
            if (completed(it)) {
                history.put(listEntry(it));
            } else if (!notApplicable(it)) {
                available.put(listEntry(it));
                if (recommended == null) {
                    recommended = listEntry(it);
                }
            }
        }
        summary.put("recommendedRewardItem", recommended == null ? JSONObject.NULL : recommended);

        JSONObject availableBlock = new JSONObject();
        availableBlock.put("insuredName", r.member.optString("firstName") + " " + r.member.optString("lastName"));
        availableBlock.put("incentives", available);
        if ("1".equals(r.param("includeActivities", "0"))) {
            availableBlock.put("activities", s.expand(PortalServer.list(p, "activities")));
        }
        JSONObject historyBlock = new JSONObject();
        historyBlock.put("insuredName", availableBlock.getString("insuredName"));
        historyBlock.put("incentives", history);

        JSONObject data = new JSONObject();
        data.put("pointsPlanSummary", summary);
        data.put("pointsAvailable", new JSONArray().put(availableBlock));
        data.put("pointsHistory", new JSONArray().put(historyBlock));
        data.put("levels", levels);
        data.put("pointChartURL", s.baseUrl() + "/files/chart/points/");
        return PortalServer.success(data);
    }

    private static JSONObject payments(PortalServer s, PortalServer.Request r) throws Exception {
        double earned = 0;
        double total = 0;
        JSONArray available = new JSONArray();
        JSONArray history = new JSONArray();
        JSONObject recommended = null;
        for (JSONObject it : items(r.member, false)) {
            if (notApplicable(it)) {
                continue;
            }
            total += it.optInt("paymentAmount", 0);
            if (completed(it)) {
                earned += it.optInt("paymentAmount", 0);
                history.put(listEntry(it));
            } else {
                available.put(listEntry(it));
                if (recommended == null) {
                    recommended = listEntry(it);
                }
            }
        }
        String insured = r.member.optString("firstName") + " " + r.member.optString("lastName");
        JSONObject summary = new JSONObject();
        summary.put("earnedReward", String.valueOf(earned));
        summary.put("totalReward", String.valueOf(total));
        summary.put("recommendedRewardItem", recommended == null ? JSONObject.NULL : recommended);
        summary.put("summaryDescription", PortalServer.area(r.member, "points").optString("incentivesDescription", ""));
        JSONObject a = new JSONObject();
        a.put("insuredName", insured);
        a.put("incentives", available);
        if ("1".equals(r.param("includeActivities", "0"))) {
            a.put("activities", new JSONArray());
        }
        JSONObject h = new JSONObject();
        h.put("insuredName", insured);
        h.put("incentives", history);
        JSONObject data = new JSONObject();
        data.put("paymentsSummary", summary);
        data.put("paymentsAvailable", new JSONArray().put(a));
        data.put("paymentsHistory", new JSONArray().put(h));
        return PortalServer.success(data);
    }

    private static JSONObject findItem(JSONObject member, String key, String id) throws JSONException {
        return PortalServer.byId(member.optJSONArray("rewardItems"), key, id);
    }

    static JSONObject itemView(PortalServer s, JSONObject it) throws JSONException {
        JSONObject d = (JSONObject) s.expand(it);
        d.put("paymentString", paymentString(it));
        d.put("statusCode", it.optString("statusCode", "A"));
        d.put("statusText", completed(it) ? "Completed" : (notApplicable(it) ? "Not applicable" : "Not completed"));
        d.put("dateCompleted", it.optString("dateCompleted", ""));
        d.put("selfReportAllowed", it.optBoolean("selfReportAllowed", false));
        d.put("maxedOut", it.optBoolean("maxedOut", false));
        d.put("maxedOutForPeriod", it.optBoolean("maxedOutForPeriod", false) || completed(it));
        d.put("frequencyText", it.optString("frequencyText", ""));
        d.put("info", it.optString("info", ""));
        return d;
    }

    private static JSONObject rewardItem(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject it = findItem(r.member, "itemID", r.param("itemID"));
        if (it == null) {
            it = findItem(r.member, "id", r.param("itemID"));
        }
        if (it == null) {
            return PortalServer.failure("itemNotFound", "The reward item was not found.");
        }
        return PortalServer.success(itemView(s, it));
    }

    private static JSONObject setCompleted(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject it = findItem(r.member, "id", r.param("id"));
        if (it == null) {
            return PortalServer.failure("itemNotFound", "The reward item was not found.");
        }
        if (!it.optBoolean("selfReportAllowed", false) || completed(it)) {
            return PortalServer.failure("notAllowed", "This item cannot be reported as completed.");
        }
        if (r.param("insuredComments", "").trim().isEmpty()) {
            return PortalServer.failure("commentsRequired", "Comments are required.");
        }
        String date = r.param("dateCompleted", "");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || date.compareTo(PortalServer.today()) > 0) {
            return PortalServer.failure("invalidDate", "Enter a completion date that is not in the future.");
        }
        it.put("statusCode", "C");
        it.put("dateCompleted", date);
        it.put("insuredComments", r.param("insuredComments"));
        int points = 0;
        if (it.optBoolean("isPointsReward", false)) {
            points = it.optInt("paymentAmount", 0);
        } else {
            it.put("userRewardFulfillmentID", addFulfillment(r.member, it.optString("name"), money(it.optInt("paymentAmount")),
                    it.optString("name"), "WellnessIncentives/incentive-" + it.optString("itemID"), false));
        }
        JSONObject data = new JSONObject();
        data.put("item", itemView(s, it));
        return PortalServer.withPoints(PortalServer.success(data), points);
    }

    private static JSONObject setNotApplicable(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject it = findItem(r.member, "id", r.param("id"));
        if (it == null) {
            return PortalServer.failure("itemNotFound", "The reward item was not found.");
        }
        if (!it.optBoolean("notApplicableAllowed", false) || completed(it)) {
            return PortalServer.failure("notAllowed", "This item cannot be reported as not applicable.");
        }
        if (it.optBoolean("notApplicableRequiresComment", false) && r.param("notApplicableComments", "").trim().isEmpty()) {
            return PortalServer.failure("commentsRequired", "Comments are required.");
        }
        it.put("statusCode", "N");
        it.put("notApplicableComments", r.param("notApplicableComments", ""));
        return PortalServer.success(new JSONObject());
    }

    /** Adds an earned-reward fulfillment and returns its id. */
    static String addFulfillment(JSONObject member, String rewardName, String amount, String from, String fromLink,
                                 boolean askInput) throws JSONException {
        JSONArray list = PortalServer.list(member, "fulfillments");
        int max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).optInt("userRewardFulfillmentID", 0));
        }
        JSONObject f = new JSONObject();
        String id = String.valueOf(max + 1);
        f.put("userRewardFulfillmentID", id);
        f.put("clientRewardID", id);
        f.put("fulfilledRewardName", rewardName);
        f.put("amountString", amount);
        f.put("fulfillmentStatus", "pending");
        f.put("status", "pending");
        f.put("earnedDate", PortalServer.today());
        f.put("pendingDate", PortalServer.today());
        f.put("processedDate", "");
        f.put("earnedFromText", from);
        f.put("earnedFromLink", fromLink);
        f.put("userInputPrompt", askInput ? "Shipping address" : "");
        f.put("userInput", "");
        f.put("canSubmitUserInput", String.valueOf(askInput));
        f.put("fulfillmentDescription", "<p>" + rewardName + " is being processed.</p>");
        list.put(f);
        return id;
    }

    private static JSONObject fulfillment(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject f = PortalServer.byId(r.member.optJSONArray("fulfillments"), "userRewardFulfillmentID",
                r.param("userRewardFulfillmentID"));
        if (f == null) {
            return PortalServer.failure("itemNotFound", "The reward was not found.");
        }
        return PortalServer.success(s.expand(f));
    }

    private static JSONObject setFulfillmentInput(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject f = PortalServer.byId(r.member.optJSONArray("fulfillments"), "userRewardFulfillmentID",
                r.param("userRewardFulfillmentID"));
        if (f == null) {
            return PortalServer.failure("itemNotFound", "The reward was not found.");
        }
        if (!"true".equals(f.optString("canSubmitUserInput"))) {
            return PortalServer.failure("notAllowed", "This reward takes no input.");
        }
        if (r.param("userInput", "").trim().isEmpty()) {
            return PortalServer.failure("inputRequired", "Enter the requested information.");
        }
        f.put("userInput", r.param("userInput"));
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject planYears(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray years = PortalServer.list(PortalServer.area(r.member, "reimbursements"), "planYears");
        JSONArray out = new JSONArray();
        for (int i = 0; i < years.length(); i++) {
            JSONObject y = years.getJSONObject(i);
            JSONObject summary = new JSONObject(y.getJSONObject("reimbursementPlanSummary").toString());
            JSONArray available = new JSONArray();
            JSONArray history = new JSONArray();
            double earned = 0;
            double total = 0;
            JSONArray periods = PortalServer.list(y, "periods");
            for (int j = 0; j < periods.length(); j++) {
                JSONObject p = periodView(s, periods.getJSONObject(j));
                earned += p.getDouble("earnedAmount");
                total += p.getDouble("totalAmount");
                if ("submitted".equals(p.optString("status")) || "approved".equals(p.optString("status"))) {
                    history.put(p);
                } else {
                    available.put(p);
                }
            }
            summary.put("earnedAmount", String.valueOf(earned));
            summary.put("totalAmount", String.valueOf(total));
            JSONObject oy = new JSONObject();
            oy.put("planYearId", y.getString("planYearId"));
            oy.put("priority", y.optBoolean("priority", false));
            oy.put("reimbursementPlanSummary", s.expand(summary));
            oy.put("reimbursementsAvailable", available);
            oy.put("reimbursementsHistory", history);
            out.put(oy);
        }
        JSONObject data = new JSONObject();
        data.put("planYears", out);
        return PortalServer.success(data);
    }

    private static JSONObject periodView(PortalServer s, JSONObject p) throws JSONException {
        JSONObject v = (JSONObject) s.expand(p);
        double used = 0;
        double approved = 0;
        JSONArray receipts = PortalServer.list(p, "receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject rc = receipts.getJSONObject(i);
            used += rc.optDouble("amount", 0);
            if ("Approved".equals(rc.optString("statusText"))) {
                approved += rc.optDouble("amount", 0);
            }
        }
        double total = p.optDouble("totalAmount", 0);
        String status = p.optString("status", "uploading");
        v.put("earnedAmount", String.valueOf(approved));
        v.put("totalAmount", String.valueOf(total));
        v.put("availableAmount", String.valueOf(Math.max(0, total - used)));
        v.put("status", status);
        v.put("canSubmit", receipts.length() > 0 && ("uploading".equals(status) || "pendingResubmission".equals(status)));
        return v;
    }

    private static JSONObject[] findReceipt(JSONObject member, String id) throws JSONException {
        JSONArray years = PortalServer.list(PortalServer.area(member, "reimbursements"), "planYears");
        for (int i = 0; i < years.length(); i++) {
            JSONArray periods = PortalServer.list(years.getJSONObject(i), "periods");
            for (int j = 0; j < periods.length(); j++) {
                JSONObject p = periods.getJSONObject(j);
                JSONObject rc = PortalServer.byId(p.optJSONArray("receipts"), "id", id);
                if (rc != null) {
                    return new JSONObject[]{p, rc};
                }
            }
        }
        return null;
    }

    private static JSONObject findPeriod(JSONObject member, String id) throws JSONException {
        JSONArray years = PortalServer.list(PortalServer.area(member, "reimbursements"), "planYears");
        for (int i = 0; i < years.length(); i++) {
            JSONObject p = PortalServer.byId(years.getJSONObject(i).optJSONArray("periods"), "id", id);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private static boolean open(JSONObject period) {
        String st = period.optString("status", "uploading");
        return "uploading".equals(st) || "pendingResubmission".equals(st);
    }

    private static JSONObject deleteReceipt(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject[] found = findReceipt(r.member, r.param("id"));
        if (found == null) {
            return PortalServer.failure("receiptNotFound", "The receipt was not found.");
        }
        if (!open(found[0])) {
            return PortalServer.failure("periodSubmitted", "The period has been submitted; its receipts cannot change.");
        }
        JSONArray receipts = found[0].getJSONArray("receipts");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < receipts.length(); i++) {
            if (receipts.getJSONObject(i) != found[1]) {
                kept.put(receipts.getJSONObject(i));
            }
        }
        found[0].put("receipts", kept);
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject submitPeriod(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject p = findPeriod(r.member, r.param("id"));
        if (p == null) {
            return PortalServer.failure("periodNotFound", "The period was not found.");
        }
        if (!open(p) || PortalServer.list(p, "receipts").length() == 0) {
            return PortalServer.failure("notAllowed", "This period cannot be submitted.");
        }
        p.put("status", "submitted");
        p.put("submittedDate", PortalServer.today());
        JSONArray receipts = p.getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            receipts.getJSONObject(i).put("statusText", "Under review");
        }
        return PortalServer.success(new JSONObject());
    }

    /**
     * uploadReimbursementReceipt/: periodID, programID (one of the plan year's
     * reimbursablePrograms), amount, and a file part (any field name) or reuseReceiptID of an
     * earlier receipt whose image is reused; with receiptID it changes that receipt.
     */
    private static JSONObject uploadReceipt(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject period;
        JSONObject receipt;
        boolean edit = r.has("receiptID");
        if (edit) {
            JSONObject[] found = findReceipt(r.member, r.param("receiptID"));
            if (found == null) {
                return PortalServer.failure("receiptNotFound", "The receipt was not found.");
            }
            period = found[0];
            receipt = found[1];
        } else {
            period = findPeriod(r.member, r.param("periodID"));
            if (period == null) {
                return PortalServer.failure("periodNotFound", "The period was not found.");
            }
            receipt = new JSONObject();
            receipt.put("id", "r" + s.newKey().substring(0, 8));
        }
        if (!open(period)) {
            return PortalServer.failure("periodSubmitted", "The period has been submitted; its receipts cannot change.");
        }
        JSONObject program = PortalServer.byId(planYearOf(r.member, period).getJSONObject("reimbursementPlanSummary")
                .optJSONArray("reimbursablePrograms"), "id", r.param("programID", ""));
        if (program == null) {
            return PortalServer.failure("invalidProgram", "Choose a program of this plan year.");
        }
        double amount;
        try {
            amount = Double.parseDouble(r.param("amount", ""));
        } catch (NumberFormatException e) {
            return PortalServer.failure("invalidAmount", "Enter an amount.");
        }
        if (amount <= 0) {
            return PortalServer.failure("invalidAmount", "Enter an amount greater than zero.");
        }
        double others = 0;
        JSONArray receipts = PortalServer.list(period, "receipts");
        for (int i = 0; i < receipts.length(); i++) {
            if (receipts.getJSONObject(i) != receipt) {
                others += receipts.getJSONObject(i).optDouble("amount", 0);
            }
        }
        if (others + amount > period.optDouble("totalAmount", 0)) {
            return PortalServer.failure("amountTooHigh", "The receipts of this period may add up to at most "
                    + money(period.optDouble("totalAmount", 0)) + ".");
        }
        if (!r.files.isEmpty()) {
            String field = r.files.keySet().iterator().next();
            String fileId = PortalFiles.store(s, r.files.get(field));
            receipt.put("fileName", r.param(field + "_fileName", field + ".jpg"));
            receipt.put("imageURL", "{base}/files/upload/" + fileId);
        } else if (r.has("reuseReceiptID")) {
            JSONObject[] reuse = findReceipt(r.member, r.param("reuseReceiptID"));
            if (reuse == null) {
                return PortalServer.failure("receiptNotFound", "The receipt to reuse was not found.");
            }
            receipt.put("fileName", reuse[1].optString("fileName"));
            receipt.put("imageURL", reuse[1].optString("imageURL"));
        } else if (!receipt.has("imageURL")) {
            return PortalServer.failure("fileRequired", "Attach a receipt image.");
        }
        receipt.put("programName", program.optString("name"));
        receipt.put("amount", number(amount));
        receipt.put("statusText", "Uploaded");
        receipt.put("updatedDate", PortalServer.today());
        if (!edit) {
            receipts.put(receipt);
        }
        JSONObject data = new JSONObject();
        data.put("receipt", s.expand(receipt));
        return PortalServer.success(data);
    }

    private static JSONObject planYearOf(JSONObject member, JSONObject period) throws JSONException {
        JSONArray years = PortalServer.list(PortalServer.area(member, "reimbursements"), "planYears");
        for (int i = 0; i < years.length(); i++) {
            JSONArray periods = PortalServer.list(years.getJSONObject(i), "periods");
            for (int j = 0; j < periods.length(); j++) {
                if (periods.getJSONObject(j) == period) {
                    return years.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static JSONArray storeItems(PortalServer s) throws JSONException {
        return PortalServer.list(PortalServer.area(s.state(), "store"), "items");
    }

    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    private static String pts(double v) {
        return number(v) + " points";
    }

    private static JSONObject storeDetail(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray src = storeItems(s);
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("storeItemID", it.getString("storeItemID"));
            o.put("name", it.optString("name"));
            o.put("priceString", it.optBoolean("userCanEnterAmount", false) ? "Any amount" : pts(it.optDouble("price", 0)));
            if (it.has("imageURL")) {
                o.put("imageURL", s.expand(it.getString("imageURL")));
            }
            items.put(o);
        }
        JSONObject data = new JSONObject();
        data.put("welcomeMessage", PortalServer.area(s.state(), "store").optString("welcomeMessage", ""));
        data.put("balanceString", pts(pointsBalance(r.member)));
        data.put("totalEarnedString", pts(pointsEarned(r.member)));
        data.put("totalSpentString", pts(storeSpent(r.member)));
        data.put("items", items);
        return PortalServer.success(data);
    }

    private static JSONArray orders(JSONObject member) throws JSONException {
        JSONArray src = PortalServer.list(member, "storeOrders");
        JSONArray out = new JSONArray();
        for (int i = src.length() - 1; i >= 0; i--) {
            JSONObject o = src.getJSONObject(i);
            JSONObject v = new JSONObject();
            v.put("id", o.getString("id"));
            v.put("storeItemName", o.optString("storeItemName"));
            v.put("totalCostString", pts(o.optDouble("totalCost", 0)));
            v.put("orderStatus", o.optString("orderStatus"));
            v.put("purchasedDate", o.optString("purchasedDate"));
            out.put(v);
        }
        return out;
    }

    private static JSONObject storeItem(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject it = PortalServer.byId(storeItems(s), "storeItemID", r.param("storeItemID"));
        if (it == null) {
            return PortalServer.failure("itemNotFound", "The store item was not found.");
        }
        JSONObject d = (JSONObject) s.expand(it);
        d.put("priceString", it.optBoolean("userCanEnterAmount", false) ? "Any amount" : pts(it.optDouble("price", 0)));
        d.put("balance", pointsBalance(r.member));
        d.put("balanceString", pts(pointsBalance(r.member)));
        if (it.has("inventoryCount")) {
            d.put("inventoryCount", String.valueOf(it.getInt("inventoryCount")));
        }
        return PortalServer.success(d);
    }

    private static JSONObject purchase(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject it = PortalServer.byId(storeItems(s), "storeItemID", r.param("storeItemID"));
        if (it == null) {
            return PortalServer.failure("itemNotFound", "The store item was not found.");
        }
        int quantity;
        double amount;
        try {
            quantity = Integer.parseInt(r.param("quantity", "1"));
            amount = Double.parseDouble(r.param("amount", "1"));
        } catch (NumberFormatException e) {
            return PortalServer.failure("invalidAmount", "Enter a valid amount.");
        }
        double cost = it.optBoolean("userCanEnterAmount", false) ? amount * quantity
                : it.optDouble("price", 0) * quantity * Math.max(1, amount);
        int units = it.optBoolean("userCanEnterAmount", false) ? quantity : (int) (quantity * Math.max(1, amount));
        if (cost <= 0) {
            return PortalServer.failure("invalidAmount", "The order total must be more than zero.");
        }
        String last = it.optString("lastAvailableDate", "");
        if (!last.isEmpty() && last.compareTo(PortalServer.today()) < 0) {
            return PortalServer.failure("itemUnavailable", "This item is no longer available.");
        }
        if (it.has("inventoryCount") && it.getInt("inventoryCount") < units) {
            return PortalServer.failure("outOfStock", "Not enough of this item is in stock.");
        }
        if (cost > pointsBalance(r.member)) {
            return PortalServer.failure("insufficientFunds", "Your balance is too low for this order.");
        }
        if (it.has("inventoryCount")) {
            it.put("inventoryCount", it.getInt("inventoryCount") - units);
        }
        JSONArray orders = PortalServer.list(r.member, "storeOrders");
        String id = String.valueOf(1000 + orders.length() + 1);
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("orderReference", "ORD-" + id);
        o.put("storeItemID", it.getString("storeItemID"));
        o.put("storeItemName", it.optString("name"));
        o.put("quantity", String.valueOf(quantity));
        o.put("amount", number(amount));
        o.put("totalCost", cost);
        o.put("userInput", r.param("userInput", ""));
        o.put("orderStatus", "pending");
        o.put("purchasedDate", PortalServer.today());
        o.put("userRewardFulfillmentID", addFulfillment(r.member, it.optString("name"), pts(cost),
                "Store order ORD-" + id, "Store/order-" + id, false));
        orders.put(o);
        JSONObject data = new JSONObject();
        data.put("userPurchaseID", id);
        return PortalServer.success(data);
    }

    private static JSONObject orderDetail(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject o = PortalServer.byId(r.member.optJSONArray("storeOrders"), "id", r.param("userPurchaseID"));
        if (o == null) {
            return PortalServer.failure("orderNotFound", "The order was not found.");
        }
        JSONObject it = PortalServer.byId(storeItems(s), "storeItemID", o.optString("storeItemID"));
        JSONObject d = new JSONObject();
        d.put("orderReference", o.optString("orderReference"));
        d.put("storeItemName", o.optString("storeItemName"));
        d.put("storeItemID", o.optString("storeItemID"));
        d.put("purchasedDate", o.optString("purchasedDate"));
        d.put("userCanEnterAmount", String.valueOf(it != null && it.optBoolean("userCanEnterAmount", false)));
        d.put("amountString", o.optString("amount"));
        d.put("quantity", o.optString("quantity"));
        d.put("totalCostString", pts(o.optDouble("totalCost", 0)));
        d.put("orderStatus", o.optString("orderStatus"));
        d.put("cancellationMessage", "cancelled".equals(o.optString("orderStatus")) ? "This order was cancelled." : "");
        d.put("userRewardFulfillmentID", o.optString("userRewardFulfillmentID"));
        return PortalServer.success(d);
    }

    /** active, closed, scheduled or final, from the dates and the drawing. */
    static String raffleStatus(JSONObject raffle) {
        String today = PortalServer.today();
        if (today.compareTo(raffle.optString("startDate", today)) < 0) {
            return "scheduled";
        }
        if (today.compareTo(raffle.optString("entryDeadline", today)) <= 0) {
            return "active";
        }
        if (raffle.has("winners") && today.compareTo(raffle.optString("drawingDate", today)) >= 0) {
            return "final";
        }
        return "closed";
    }

    private static JSONObject raffles(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray src = PortalServer.list(s.state(), "raffles");
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject rf = src.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("id", rf.getString("id"));
            o.put("name", rf.optString("name"));
            if (rf.has("imageURL")) {
                o.put("imageURL", s.expand(rf.getString("imageURL")));
            }
            o.put("status", raffleStatus(rf));
            o.put("startDate", rf.optString("startDate"));
            o.put("entryDeadline", rf.optString("entryDeadline"));
            o.put("drawingDate", rf.optString("drawingDate"));
            out.put(o);
        }
        return PortalServer.success(out);
    }

    private static JSONObject raffleDetail(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject rf = PortalServer.byId(PortalServer.list(s.state(), "raffles"), "id", r.param("id"));
        if (rf == null) {
            return PortalServer.failure("raffleNotFound", "The raffle was not found.");
        }
        JSONObject d = (JSONObject) s.expand(rf);
        d.remove("winners");
        d.put("status", raffleStatus(rf));
        int tickets = PortalServer.area(r.member, "raffleEntries").optInt(rf.getString("id"), 0);
        if (tickets > 0) {
            d.put("entry", new JSONObject().put("numTickets", tickets));
        }
        int total = 0;
        JSONArray members = s.state().getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject e = members.getJSONObject(i).optJSONObject("raffleEntries");
            total += e == null ? 0 : e.optInt(rf.getString("id"), 0);
        }
        d.put("totalEntries", String.valueOf(total + rf.optInt("otherEntries", 0)));
        d.put("showTotalEntries", rf.optBoolean("showTotalEntries", true));
        d.put("showWinners", false);
        JSONArray winners = rf.optJSONArray("winners");
        for (int i = 0; winners != null && i < winners.length(); i++) {
            if (winners.getString(i).equalsIgnoreCase(r.member.optString("username"))) {
                JSONObject prize = new JSONObject();
                JSONObject f = PortalServer.byId(r.member.optJSONArray("fulfillments"), "earnedFromLink",
                        "Raffles/raffle-" + rf.getString("id"));
                String fid = f != null ? f.getString("userRewardFulfillmentID")
                        : addFulfillment(r.member, rf.optString("prizeName", rf.optString("name")), "1",
                        rf.optString("name"), "Raffles/raffle-" + rf.getString("id"), true);
                prize.put("userRewardFulfillmentID", fid);
                d.put("prize", prize);
            }
        }
        return PortalServer.success(d);
    }

    private static JSONObject challenge(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject c = PortalServer.area(r.member, "challenge");
        JSONObject data = new JSONObject();
        boolean eligible = c.optBoolean("eligible", false);
        data.put("eligible", eligible);
        data.put("ineligibilityMessage", c.optString("ineligibilityMessage", ""));
        data.put("activityEntryExplanationText", c.optString("activityEntryExplanationText", ""));
        if (!eligible) {
            return PortalServer.success(data);
        }
        JSONObject race = c.getJSONObject("race");
        String start = race.getString("startDate");
        String end = race.getString("endDate");
        String today = PortalServer.today();
        boolean ended = today.compareTo(end) > 0;
        String graceEnd = PortalHealth.addDays(end, race.optInt("gracePeriodDays", 0));
        boolean grace = ended && today.compareTo(graceEnd) <= 0;
        double miles = PortalHealth.milesBetween(r.member, start, ended ? end : today);
        double milesToday = PortalHealth.milesBetween(r.member, today, today);
        double milesWeek = PortalHealth.milesBetween(r.member, PortalHealth.addDays(today, -6), today);

        JSONArray milestones = race.getJSONArray("milestones");
        JSONArray outStones = new JSONArray();
        String lastDone = "";
        String next = "";
        double prevMiles = 0;
        double legDone = 0;
        double legLeft = 0;
        for (int i = 0; i < milestones.length(); i++) {
            JSONObject m = milestones.getJSONObject(i);
            double at = m.getDouble("miles");
            boolean done = miles >= at;
            JSONObject stone = new JSONObject().put("name", m.getString("name")).put("isCompleted", done)
                    .put("miles", at);
            if (m.has("latitude") && m.has("longitude")) {
                stone.put("latitude", m.getDouble("latitude")).put("longitude", m.getDouble("longitude"));
            }
            outStones.put(stone);
            if (done) {
                lastDone = m.getString("name");
                prevMiles = at;
            } else if (next.isEmpty()) {
                next = m.getString("name");
                legDone = miles - prevMiles;
                legLeft = at - miles;
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("name", race.optString("name"));
        summary.put("isEnded", ended);
        summary.put("isGracePeriod", grace);
        summary.put("startDate", start);
        summary.put("endDate", end);
        summary.put("raceEndedDate", ended ? end : "");
        summary.put("userMilesTotal", round1(miles));
        summary.put("map", new JSONObject().put("milestones", outStones));
        data.put("summary", summary);

        JSONObject progress = new JSONObject();
        progress.put("milesCompletedInLeg", String.valueOf(round1(legDone)));
        progress.put("milesCompletedInLegText", round1(legDone) + " miles");
        progress.put("milesRemainingInLeg", String.valueOf(round1(legLeft)));
        progress.put("milesRemainingInLegText", String.valueOf(round1(legLeft)));
        progress.put("nextMilestoneName", next);
        progress.put("lastCompletedMilestone", lastDone);
        progress.put("userMilesTotalText", round1(miles) + " miles");
        progress.put("userMilesTodayText", round1(milesToday) + " miles");
        progress.put("userMilesThisWeekText", round1(milesWeek) + " miles");
        progress.put("hasLinkedActivityTracker", PortalHealth.hasLinkedTracker(r.member));
        data.put("progress", progress);

        int leaderCount = Integer.parseInt(r.param("leaderListLength", "10"));
        JSONObject leaders = new JSONObject();
        leaders.put("thisWeek", board(s, r.member, c, "milesThisWeek", milesWeek, leaderCount));
        leaders.put("today", board(s, r.member, c, "milesToday", milesToday, leaderCount));
        leaders.put("overall", board(s, r.member, c, "milesTotal", miles, leaderCount));
        data.put("leaders", leaders);
        return PortalServer.success(data);
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** Ranks the other participants and the member; rows past the list length are cut with "...". */
    private static JSONObject board(PortalServer s, JSONObject member, JSONObject c, String key, double mine, int length)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray others = PortalServer.list(c, "participants");
        for (int i = 0; i < others.length(); i++) {
            JSONObject o = others.getJSONObject(i);
            rows.add(new JSONObject().put("name", o.getString("name")).put("miles", o.optDouble(key, 0)));
        }
        rows.add(new JSONObject().put("name", member.optString("firstName") + " " + member.optString("lastName"))
                .put("miles", mine).put("isCurrentUser", true));
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble("miles"), a.optDouble("miles"));
            }
        });
        JSONArray top = new JSONArray();
        boolean cut = false;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            boolean me = row.optBoolean("isCurrentUser", false);
            if (i < length || me) {
                if (i >= length && !cut) {
                    top.put(new JSONObject().put("name", "..."));
                    cut = true;
                }
                row.put("rank", String.valueOf(i + 1));
                row.put("milesText", round1(row.getDouble("miles")) + " mi");
                row.remove("miles");
                top.put(row);
            }
        }
        return new JSONObject().put("topMiles", top);
    }
}
