// Stands in for the member portal the app talks to: health (health coach, quizzes, activity
// tracker, assessments, surveys, care gaps and goals, page layouts). Not part of the app.
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Member data: health{risks[], ...}, quizResults{}, activity{plan, history[]},
 * assessments{singleAssessment, answers{}, submissions[]}, surveyAnswers{}, careGaps[],
 * careGoals[], pageInputs{}, pageSelections{}. Shared data: quizzes{}, surveys{},
 * assessments{} (each {name, questions}), pageLayouts{}, pageLayoutGroups{}, dataSources{}.
 */
final class PortalHealth {

    private PortalHealth() {
    }

    static void register(final PortalServer s) {
        PortalServer.Access m = PortalServer.Access.MEMBER;
        s.route("getUserHealthRiskOverviewCombined", m, r -> overview(s, r));
        s.route("getUserHealthRiskSummaryCombined", m, r -> riskSummary(s, r));
        s.route("getUserHealthRiskHistory", m, r -> riskHistory(s, r));
        s.route("addUserHealthRiskHistoryEntry", m, r -> addHistory(s, r));
        s.route("removeUserHealthRiskHistoryEntry", m, r -> removeHistory(s, r));
        s.route("getQuiz", m, r -> quiz(s, r));
        s.route("provideQuizAnswers", m, r -> quizAnswers(s, r));
        s.route("getActivityPlanSummaryCombined", m, r -> activitySummary(s, r));
        s.route("getUserDailyActivityHistoryCombined", m, r -> activityHistory(s, r));
        s.route("addUserActivity", m, r -> addActivity(s, r));
        s.route("syncActivityTracker", m, r -> sync(s, r));
        s.route("getAssessmentsCombined", m, r -> assessments(s, r));
        s.route("getAssessmentQuestions", m, r -> assessmentQuestions(s, r));
        s.route("getAssessmentSubmission", m, r -> assessmentSubmission(s, r));
        s.route("getSurveyQuestions", m, r -> survey(s, r));
        s.route("provideQuestionnaireAnswers", m, r -> surveyAnswers(s, r));
        s.route("getUserCareGapDetail", m, r -> care(s, r, "careGaps", "careGapID"));
        s.route("registerUserCareGapResponse", m, r -> careResponse(s, r, "careGaps", "careGapID"));
        s.route("getUserCareGoalDetail", m, r -> care(s, r, "careGoals", "careGoalID"));
        s.route("registerUserCareGoalResponse", m, r -> careResponse(s, r, "careGoals", "careGoalID"));
        s.route("getPageLayoutForID", m, r -> pageLayout(s, r));
        s.route("getPageLayoutGroup", m, r -> pageGroup(s, r));
        s.route("getFromDataSource", m, r -> dataSource(s, r, false));
        s.route("getSearchResults", m, r -> dataSource(s, r, true));
        s.route("provideUserSelections", m, r -> selections(s, r));
        s.route("provideUserInput", m, r -> userInput(s, r));
    }

    static String addDays(String date, int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(date));
            c.add(Calendar.DAY_OF_MONTH, days);
            return f.format(c.getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    /** The date as yyyy-MM-dd; the app's history dialog sends what it shows, MM/dd/yyyy. */
    static String isoDate(String date) {
        if (date.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return date.substring(6) + "-" + date.substring(0, 2) + "-" + date.substring(3, 5);
        }
        return date;
    }

    static boolean validDate(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            f.parse(date);
            return date.matches("\\d{4}-\\d{2}-\\d{2}");
        } catch (ParseException e) {
            return false;
        }
    }

    static JSONArray activityEntries(JSONObject member) throws JSONException {
        return PortalServer.list(PortalServer.area(member, "activity"), "history");
    }

    static int stepsBetween(JSONObject member, String from, String to) throws JSONException {
        int steps = 0;
        JSONArray h = activityEntries(member);
        for (int i = 0; i < h.length(); i++) {
            JSONObject e = h.getJSONObject(i);
            String d = e.optString("date");
            if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) {
                steps += e.optInt("steps", 0);
            }
        }
        return steps;
    }

    static int stepsOn(JSONObject member, String date) throws JSONException {
        return stepsBetween(member, date, date);
    }

    /** Miles walked or run between the dates (2,000 steps to the mile). */
    static double milesBetween(JSONObject member, String from, String to) throws JSONException {
        return stepsBetween(member, from, to) / 2000.0;
    }

    static boolean hasLinkedTracker(JSONObject member) throws JSONException {
        JSONArray apps = member.optJSONArray("externalApps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            if (apps.getJSONObject(i).optBoolean("linked", false)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject activitySummary(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject a = PortalServer.area(r.member, "activity");
        JSONObject plan = a.optJSONObject("plan");
        boolean linked = hasLinkedTracker(r.member);
        JSONObject data = new JSONObject();
        data.put("infoURL", s.baseUrl() + PortalServer.API_PREFIX + "getInfoContent/Activity%20Tracker/");
        data.put("hasLinkedAccount", linked);
        data.put("allowsManualActivityEntry", !linked && a.optBoolean("allowsManualActivityEntry", true));
        data.put("numberOfPastDaysAllowed", String.valueOf(a.optInt("numberOfPastDaysAllowed", 7)));
        data.put("activityEntryExplanationText", a.optString("activityEntryExplanationText", ""));
        JSONObject sum = new JSONObject();
        String today = PortalServer.today();
        sum.put("hasActivityPlan", plan != null);
        sum.put("stepsToday", stepsOn(r.member, today));
        if (plan != null) {
            int year = stepsBetween(r.member, plan.getString("startDate"), today);
            JSONArray levels = plan.getJSONArray("levels");
            JSONObject done = null;
            JSONObject next = null;
            double earned = 0;
            double total = 0;
            for (int i = 0; i < levels.length(); i++) {
                JSONObject l = levels.getJSONObject(i);
                total += l.optDouble("reward", 0);
                if (l.getInt("steps") <= year) {
                    done = l;
                    earned += l.optDouble("reward", 0);
                } else if (next == null) {
                    next = l;
                }
            }
            int doneSteps = done == null ? 0 : done.getInt("steps");
            sum.put("stepsThisBenefitYear", year);
            sum.put("currentLevel", done == null ? 0 : done.getInt("level"));
            sum.put("currentLevelName", next == null ? "" : next.optString("name"));
            sum.put("completedLevelName", done == null ? "" : done.optString("name"));
            sum.put("stepsToNextLevel", next == null ? 0 : next.getInt("steps") - year);
            sum.put("stepsInCurrentLevel", year - doneSteps);
            sum.put("earnedReward", Math.round(earned));
            sum.put("totalReward", Math.round(total));
            sum.put("maxedOut", next == null);
            String end = plan.getString("endDate");
            sum.put("daysRemaining", Math.max(0, daysBetween(today, end)));
            sum.put("summaryChartURL", s.baseUrl() + "/files/chart/activity/");
        }
        data.put("activityPlanSummary", sum);
        return PortalServer.success(data);
    }

    static int daysBetween(String from, String to) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long ms = f.parse(to).getTime() - f.parse(from).getTime();
            return (int) Math.round(ms / 86400000.0);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static JSONObject activityHistory(PortalServer s, PortalServer.Request r) throws Exception {
        String today = PortalServer.today();
        String start = r.param("startDate", addDays(today, -29));
        if (!validDate(start)) {
            return PortalServer.failure("invalidDate", "The start date is not valid.");
        }
        JSONArray days = new JSONArray();
        for (String d = today; d.compareTo(start) >= 0; d = addDays(d, -1)) {
            days.put(new JSONObject().put("date", d).put("steps", stepsOn(r.member, d)));
        }
        JSONObject data = new JSONObject();
        data.put("infoURL", s.baseUrl() + PortalServer.API_PREFIX + "getInfoContent/Activity%20Tracker/");
        data.put("userDailyActivityHistory", days);
        return PortalServer.success(data);
    }

    private static JSONObject addActivity(PortalServer s, PortalServer.Request r) throws Exception {
        int minutes;
        try {
            minutes = Integer.parseInt(r.param("duration", "").trim());
        } catch (NumberFormatException e) {
            return PortalServer.failure("invalidDuration", "Enter the minutes as a whole number.");
        }
        if (minutes <= 0 || minutes > 24 * 60) {
            return PortalServer.failure("invalidDuration", "Enter between 1 and 1440 minutes.");
        }
        String date = r.param("date", "");
        String today = PortalServer.today();
        int pastDays = PortalServer.area(r.member, "activity").optInt("numberOfPastDaysAllowed", 7);
        if (!validDate(date) || date.compareTo(today) > 0 || date.compareTo(addDays(today, -pastDays)) < 0) {
            return PortalServer.failure("invalidDate", "Enter a date within the last " + pastDays + " days.");
        }
        String activity = r.param("activity", "walking").toLowerCase(Locale.US);
        if (!activity.equals("walking") && !activity.equals("running")) {
            return PortalServer.failure("invalidActivity", "Choose walking or running.");
        }
        int steps = minutes * (activity.equals("running") ? 160 : 100);
        JSONObject e = new JSONObject();
        e.put("date", date);
        e.put("steps", steps);
        e.put("minutes", minutes);
        e.put("activity", activity);
        e.put("source", "manual");
        activityEntries(r.member).put(e);
        int points = PortalServer.area(r.member, "activity").optInt("pointsPerEntry", 0);
        if (points > 0) {
            JSONObject p = PortalServer.area(r.member, "points");
            p.put("pointsAdjustment", p.optInt("pointsAdjustment", 0) + points);
        }
        JSONObject data = new JSONObject();
        data.put("steps", steps);
        data.put("stepsOnDate", stepsOn(r.member, date));
        return PortalServer.withPoints(PortalServer.success(data), points);
    }

    /** Moves the linked apps' pending device entries into the history. */
    private static JSONObject sync(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray apps = r.member.optJSONArray("externalApps");
        int moved = 0;
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (!app.optBoolean("linked", false)) {
                continue;
            }
            JSONArray pending = PortalServer.list(app, "pendingEntries");
            for (int j = 0; j < pending.length(); j++) {
                JSONObject e = new JSONObject(pending.getJSONObject(j).toString());
                e.put("source", app.optString("appID"));
                activityEntries(r.member).put(e);
                moved++;
            }
            app.put("pendingEntries", new JSONArray());
            app.put("lastSyncDate", PortalServer.now());
        }
        return PortalServer.success(new JSONObject().put("entriesAdded", moved));
    }

    private static JSONArray risks(JSONObject member) throws JSONException {
        return PortalServer.list(PortalServer.area(member, "health"), "risks");
    }

    private static JSONObject findRisk(PortalServer.Request r) throws JSONException {
        JSONArray risks = risks(r.member);
        if (r.has("healthRiskID")) {
            return PortalServer.byId(risks, "healthRiskID", r.param("healthRiskID"));
        }
        return PortalServer.byId(risks, "userHealthRiskID", r.param("userHealthRiskID"));
    }

    private static JSONObject latest(JSONObject risk) throws JSONException {
        JSONArray h = risk.optJSONArray("history");
        JSONObject last = null;
        for (int i = 0; h != null && i < h.length(); i++) {
            JSONObject e = h.getJSONObject(i);
            if (last == null || e.optString("date").compareTo(last.optString("date")) >= 0) {
                last = e;
            }
        }
        return last;
    }

    /** low / moderate / high from the latest value against the cutoffs. */
    private static JSONObject riskView(PortalServer s, JSONObject risk) throws JSONException {
        JSONObject v = new JSONObject();
        for (String k : new String[]{"healthRiskID", "userHealthRiskID", "type", "name", "direction",
                "lowLimit", "highLimit", "lowCutoff", "highCutoff"}) {
            if (risk.has(k)) {
                v.put(k, risk.get(k));
            }
        }
        JSONObject last = latest(risk);
        if (last == null || last.optBoolean("valueUnknown", false)) {
            v.put("valueIsUnknown", true);
            v.put("dataIncomplete", true);
            v.put("riskValue", 0);
            v.put("riskDisplayString", "Unknown");
            v.put("riskLevel", "unknown");
            return v;
        }
        double value = last.getDouble("value");
        v.put("valueIsUnknown", false);
        v.put("dataIncomplete", false);
        v.put("riskValue", value);
        v.put("riskDisplayString", (trim(value) + " " + risk.optString("units", "")).trim());
        // direction 1: the scale runs up from good to bad; -1: higher values are better.
        boolean higherIsWorse = risk.optInt("direction", 1) != -1;
        double lo = risk.optDouble("lowCutoff", Double.NaN);
        double hi = risk.optDouble("highCutoff", Double.NaN);
        String level;
        if (higherIsWorse) {
            level = value >= hi ? "high" : (value >= lo ? "borderline" : "low");
        } else {
            level = value <= lo ? "high" : (value <= hi ? "borderline" : "low");
        }
        v.put("riskLevel", level);
        return v;
    }

    private static String trim(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10) / 10.0);
    }

    private static JSONObject overview(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject h = PortalServer.area(r.member, "health");
        JSONObject data = new JSONObject();
        data.put("infoURL", s.baseUrl() + PortalServer.API_PREFIX + "getInfoContent/HealthCoach/");
        data.put("biometricSummaryURL", s.baseUrl() + "/files/chart/biometrics/");
        data.put("summaryURL", s.baseUrl() + "/files/chart/risks/");
        JSONArray list = new JSONArray();
        JSONArray risks = risks(r.member);
        boolean incomplete = false;
        boolean anyBiometric = false;
        for (int i = 0; i < risks.length(); i++) {
            JSONObject v = riskView(s, risks.getJSONObject(i));
            incomplete |= v.getBoolean("valueIsUnknown");
            anyBiometric |= !v.getBoolean("valueIsUnknown") && !"disease".equals(v.optString("type"));
            list.put(v);
        }
        data.put("userHealthRisks", list);
        data.put("healthRisksAvailable", h.optBoolean("healthRisksAvailable", true));
        data.put("biometricsAvailable", h.optBoolean("biometricsAvailable", true));
        data.put("healthCoachUnavailableText", h.optString("healthCoachUnavailableText", ""));
        data.put("dataIncomplete", incomplete);
        data.put("dataIncompleteText", incomplete ? h.optString("dataIncompleteText", "Some values are missing.") : "");
        data.put("biometricsCompleted", h.optBoolean("biometricsCompleted", anyBiometric));
        data.put("healthAssessmentCompleted", h.optBoolean("healthAssessmentCompleted", true));
        return PortalServer.success(data);
    }

    private static JSONObject riskSummary(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject risk = findRisk(r);
        if (risk == null) {
            return PortalServer.failure("riskNotFound", "The health risk was not found.");
        }
        JSONObject v = riskView(s, risk);
        JSONObject data = (JSONObject) s.expand(risk);
        data.remove("history");
        data.put("infoURL", s.baseUrl() + PortalServer.API_PREFIX + "getInfoContent/HealthCoach/");
        data.put("id", risk.getInt("healthRiskID"));
        data.put("summaryURL", s.baseUrl() + "/files/chart/risk-" + risk.getString("healthRiskID") + "/");
        data.put("riskName", risk.optString("name"));
        data.put("description", risk.optString("description", ""));
        data.put("riskLevel", v.getString("riskLevel"));
        data.put("riskDisplayString", v.getString("riskDisplayString"));
        data.put("hasHistory", risk.optJSONArray("history") != null && risk.getJSONArray("history").length() > 0);
        JSONArray factors = new JSONArray();
        if (!v.getBoolean("valueIsUnknown")) {
            factors.put(new JSONObject().put("name", risk.optString("name")).put("value", v.get("riskValue")));
        }
        data.put("userBiometricRiskFactors", factors);
        if (!data.has("userHealthRiskContributors")) {
            data.put("userHealthRiskContributors", new JSONArray());
        }
        JSONArray incentives = new JSONArray();
        JSONArray ids = risk.optJSONArray("incentiveItemIDs");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject it = PortalServer.byId(r.member.optJSONArray("rewardItems"), "itemID", ids.getString(i));
            if (it != null && !PortalRewards.completed(it)) {
                incentives.put(new JSONObject().put("id", it.getInt("id")).put("itemID", it.getString("itemID"))
                        .put("isPointsReward", it.optBoolean("isPointsReward", false))
                        .put("paymentString", PortalRewards.paymentString(it)).put("name", it.optString("name")));
            }
        }
        data.put("userHealthRiskIncentives", new JSONArray().put(new JSONObject().put("incentives", incentives)));
        String quizId = risk.optString("quizID", "");
        JSONObject quizzes = s.state().optJSONObject("quizzes");
        if (!quizId.isEmpty() && quizzes != null && quizzes.has(quizId)) {
            data.put("quiz", new JSONObject().put("id", quizId).put("name", quizzes.getJSONObject(quizId).optString("name")));
        }
        return PortalServer.success(data);
    }

    private static JSONObject riskHistory(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject risk = findRisk(r);
        if (risk == null) {
            return PortalServer.failure("riskNotFound", "The health risk was not found.");
        }
        JSONArray out = new JSONArray();
        JSONArray h = PortalServer.list(risk, "history");
        for (int i = 0; i < h.length(); i++) {
            JSONObject e = h.getJSONObject(i);
            boolean unknown = e.optBoolean("valueUnknown", false);
            out.put(new JSONObject().put("id", e.getString("id")).put("date", e.getString("date"))
                    .put("displayValue", unknown ? "" : trim(e.getDouble("value")))
                    .put("valueUnknown", unknown).put("userEntered", e.optBoolean("userEntered", false)));
        }
        JSONObject data = new JSONObject();
        data.put("dataType", "decimal");
        data.put("history", out);
        data.put("units", risk.optString("units", "null"));
        data.put("readOnly", risk.optBoolean("readOnly", false));
        data.put("note", risk.optString("note", ""));
        return PortalServer.success(data);
    }

    private static JSONObject addHistory(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject risk = findRisk(r);
        if (risk == null) {
            return PortalServer.failure("riskNotFound", "The health risk was not found.");
        }
        if (risk.optBoolean("readOnly", false)) {
            return PortalServer.failure("readOnly", "Values for this item cannot be added.");
        }
        double value;
        try {
            value = Double.parseDouble(r.param("value", "").trim());
        } catch (NumberFormatException e) {
            return PortalServer.failure("invalidValue", "Enter a number.");
        }
        String date = isoDate(r.param("date", ""));
        if (!validDate(date) || date.compareTo(PortalServer.today()) > 0) {
            return PortalServer.failure("invalidDate", "Enter a date that is not in the future.");
        }
        if (value < risk.optDouble("lowLimit", -1e9) || value > risk.optDouble("highLimit", 1e9)) {
            return PortalServer.failure("invalidValue", "The value is outside the allowed range.");
        }
        JSONObject e = new JSONObject();
        e.put("id", "h" + s.newKey().substring(0, 8));
        e.put("date", date);
        e.put("value", value);
        e.put("userEntered", true);
        PortalServer.list(risk, "history").put(e);
        return PortalServer.success(new JSONObject().put("id", e.getString("id")));
    }

    private static JSONObject removeHistory(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray ids = new JSONArray(r.param("userHealthRiskHistoryID", "[]"));
        if (ids.length() == 0) {
            return PortalServer.failure("nothingSelected", "Select the values to delete.");
        }
        int removed = 0;
        JSONArray risks = risks(r.member);
        for (int k = 0; k < ids.length(); k++) {
            String id = ids.getString(k);
            boolean found = false;
            for (int i = 0; i < risks.length() && !found; i++) {
                JSONArray h = PortalServer.list(risks.getJSONObject(i), "history");
                JSONArray kept = new JSONArray();
                for (int j = 0; j < h.length(); j++) {
                    JSONObject e = h.getJSONObject(j);
                    if (id.equals(e.optString("id"))) {
                        if (!e.optBoolean("userEntered", false)) {
                            return PortalServer.failure("notAllowed", "Only values you entered can be deleted.");
                        }
                        found = true;
                        removed++;
                    } else {
                        kept.put(e);
                    }
                }
                risks.getJSONObject(i).put("history", kept);
            }
        }
        return PortalServer.success(new JSONObject().put("removed", removed));
    }

    private static JSONObject quiz(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject quizzes = s.state().optJSONObject("quizzes");
        String id = r.param("quizID", "");
        if (quizzes == null || !quizzes.has(id)) {
            return PortalServer.failure("quizNotFound", "The quiz was not found.");
        }
        JSONObject q = quizzes.getJSONObject(id);
        JSONObject result = PortalServer.area(r.member, "quizResults").optJSONObject(id);
        JSONObject answers = result == null ? new JSONObject() : result.getJSONObject("answers");
        JSONArray questions = new JSONArray();
        JSONArray src = q.getJSONArray("questions");
        for (int i = 0; i < src.length(); i++) {
            JSONObject qq = new JSONObject(src.getJSONObject(i).toString());
            String qid = qq.getString("id");
            String correct = qq.optString("correctAnswerID");
            qq.remove("correctAnswerID");
            if (answers.has(qid)) {
                qq.put("currentAnswerID", answers.getString(qid));
                qq.put("currentAnswerCorrect", correct.equals(answers.getString(qid)));
            }
            questions.put(qq);
        }
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("name", q.optString("name"));
        data.put("description", q.optString("description"));
        data.put("questions", questions);
        if (result != null) {
            data.put("passed", result.optBoolean("passed", false));
        }
        return PortalServer.success(data);
    }

    private static JSONObject quizAnswers(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject quizzes = s.state().optJSONObject("quizzes");
        String id = r.param("quizID", "");
        if (quizzes == null || !quizzes.has(id)) {
            return PortalServer.failure("quizNotFound", "The quiz was not found.");
        }
        JSONObject q = quizzes.getJSONObject(id);
        JSONArray given = new JSONArray(r.param("quizAnswers", "[]"));
        JSONObject answers = new JSONObject();
        for (int i = 0; i < given.length(); i++) {
            JSONArray pair = given.getJSONArray(i);
            answers.put(String.valueOf(pair.get(0)), String.valueOf(pair.get(1)));
        }
        JSONArray questions = q.getJSONArray("questions");
        int right = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject qq = questions.getJSONObject(i);
            if (qq.optString("correctAnswerID").equals(answers.optString(qq.getString("id"), null))) {
                right++;
            }
        }
        if (answers.length() < questions.length()) {
            return PortalServer.failure("incomplete", "Answer every question.");
        }
        boolean passed = right * 100 >= q.optInt("passPercent", 100) * questions.length();
        JSONObject results = PortalServer.area(r.member, "quizResults");
        boolean passedBefore = results.optJSONObject(id) != null && results.getJSONObject(id).optBoolean("passed");
        results.put(id, new JSONObject().put("answers", answers).put("passed", passed || passedBefore)
                .put("date", PortalServer.today()));
        int points = 0;
        if (passed && !passedBefore) {
            points = q.optInt("points", 0);
            JSONObject p = PortalServer.area(r.member, "points");
            p.put("pointsAdjustment", p.optInt("pointsAdjustment", 0) + points);
        }
        JSONObject data = new JSONObject();
        data.put("passed", passed);
        data.put("correctCount", right);
        return PortalServer.withPoints(PortalServer.success(data), points);
    }

    private static JSONObject survey(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject surveys = s.state().optJSONObject("surveys");
        String id = r.param("surveyID", "");
        if (surveys == null || !surveys.has(id)) {
            return PortalServer.failure("invalidParameter", "The survey was not found.");
        }
        JSONObject data = (JSONObject) s.expand(surveys.getJSONObject(id));
        JSONObject saved = PortalServer.area(r.member, "surveyAnswers").optJSONObject(id);
        if (saved != null && saved.has("dateSubmitted") && !data.optBoolean("allowResubmit", false)) {
            String d = saved.getString("dateSubmitted");
            return PortalServer.failure("alreadyCompleted", "You completed this survey on "
                    + d.substring(5, 7) + "/" + d.substring(8) + "/" + d.substring(0, 4) + ".");
        }
        JSONArray sections = data.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                JSONObject q = qs.getJSONObject(j);
                if (saved != null && saved.getJSONObject("answers").has(q.getString("questionID"))) {
                    q.put("currentAnswer", saved.getJSONObject("answers").get(q.getString("questionID")).toString());
                }
            }
        }
        if (saved != null && saved.has("dateSubmitted")) {
            data.put("dateSubmitted", saved.getString("dateSubmitted"));
        }
        return PortalServer.success(data);
    }

    /** The member's assessments area: singleAssessment, answers{assessmentID: {questionID: answers}}, submissions[]. */
    private static JSONObject assessmentArea(JSONObject member) throws JSONException {
        return PortalServer.area(member, "assessments");
    }

    /** The questions of the assessment with the given answers as each question's currentAnswer. */
    private static JSONObject questionsWithAnswers(PortalServer s, JSONObject form, JSONObject answers)
            throws JSONException {
        JSONObject data = (JSONObject) s.expand(form.getJSONObject("questions"));
        JSONArray sections = data.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                JSONObject q = qs.getJSONObject(j);
                if (answers != null && answers.has(q.getString("questionID"))) {
                    q.put("currentAnswer", answers.get(q.getString("questionID")).toString());
                }
            }
        }
        return data;
    }

    /** [answered, total, required unanswered] of the questions against the answers. */
    private static int[] answerCounts(JSONObject questions, JSONObject answers) throws JSONException {
        int[] n = new int[3];
        JSONArray sections = questions.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                JSONObject q = qs.getJSONObject(j);
                boolean answered = answers != null && answers.has(q.getString("questionID"));
                n[0] += answered ? 1 : 0;
                n[1]++;
                n[2] += !answered && q.optBoolean("required", false) ? 1 : 0;
            }
        }
        return n;
    }

    private static JSONObject submissionView(JSONObject form, JSONObject sub) throws JSONException {
        int[] n = answerCounts(form.getJSONObject("questions"), sub.optJSONObject("answers"));
        return new JSONObject().put("assessmentSubmissionID", sub.getString("assessmentSubmissionID"))
                .put("name", form.optString("name")).put("dateSubmitted", sub.getString("dateSubmitted"))
                .put("primaryScoreName", "Questions answered").put("primaryScoreString", n[0] + " of " + n[1]);
    }

    private static JSONObject assessments(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject forms = s.state().optJSONObject("assessments");
        JSONObject area = assessmentArea(r.member);
        JSONObject saved = PortalServer.area(area, "answers");
        JSONArray subs = PortalServer.list(area, "submissions");
        JSONArray list = new JSONArray();
        JSONArray submissions = new JSONArray();
        JSONObject first = null;
        for (String id : forms == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<String>(forms.keySet())) {
            JSONObject form = forms.getJSONObject(id);
            int[] n = answerCounts(form.getJSONObject("questions"), saved.optJSONObject(id));
            String last = null;
            for (int i = 0; i < subs.length(); i++) {
                JSONObject sub = subs.getJSONObject(i);
                if (id.equals(sub.optString("assessmentID"))
                        && (last == null || sub.getString("dateSubmitted").compareTo(last) > 0)) {
                    last = sub.getString("dateSubmitted");
                }
            }
            list.put(new JSONObject().put("id", id).put("name", form.optString("name"))
                    .put("progress", n[1] == 0 ? 0 : n[0] * 100 / n[1]).put("dateSubmitted", last == null ? JSONObject.NULL : last));
            if (first == null) {
                first = questionsWithAnswers(s, form, saved.optJSONObject(id)).put("assessmentID", id);
            }
        }
        for (int i = subs.length() - 1; i >= 0; i--) {
            JSONObject sub = subs.getJSONObject(i);
            JSONObject form = forms == null ? null : forms.optJSONObject(sub.optString("assessmentID"));
            if (form != null) {
                submissions.put(submissionView(form, sub));
            }
        }
        JSONObject data = new JSONObject();
        data.put("assessments", new JSONObject().put("assessments", list)
                .put("singleAssessment", area.optBoolean("singleAssessment", false)));
        data.put("submissions", submissions);
        data.put("questions", first == null ? new JSONObject() : first);
        return PortalServer.success(data);
    }

    private static JSONObject assessmentQuestions(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject forms = s.state().optJSONObject("assessments");
        String id = r.param("assessmentID", "");
        if (forms == null || !forms.has(id)) {
            return PortalServer.failure("assessmentNotFound", "The assessment was not found.");
        }
        JSONObject saved = PortalServer.area(assessmentArea(r.member), "answers").optJSONObject(id);
        JSONObject data = questionsWithAnswers(s, forms.getJSONObject(id), saved);
        data.put("assessmentID", id);
        data.put("name", forms.getJSONObject(id).optString("name"));
        data.put("partialAssessmentCompleted", saved != null && saved.length() > 0);
        return PortalServer.success(data);
    }

    private static JSONObject assessmentSubmission(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject forms = s.state().optJSONObject("assessments");
        JSONObject sub = PortalServer.byId(PortalServer.list(assessmentArea(r.member), "submissions"),
                "assessmentSubmissionID", r.param("assessmentSubmissionID", ""));
        JSONObject form = sub == null || forms == null ? null : forms.optJSONObject(sub.optString("assessmentID"));
        if (form == null) {
            return PortalServer.failure("submissionNotFound", "The submission was not found.");
        }
        JSONObject data = questionsWithAnswers(s, form, sub.optJSONObject("answers"));
        JSONObject view = submissionView(form, sub);
        for (String k : view.keySet()) {
            data.put(k, view.get(k));
        }
        return PortalServer.success(data);
    }

    /** Saves an assessment's answers; submitResults=1 makes them a submission once every required question is answered. */
    private static JSONObject assessmentAnswers(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject forms = s.state().optJSONObject("assessments");
        String id = r.param("assessmentID", "");
        if (forms == null || !forms.has(id)) {
            return PortalServer.failure("assessmentNotFound", "The assessment was not found.");
        }
        JSONObject area = assessmentArea(r.member);
        JSONObject answers = PortalServer.area(PortalServer.area(area, "answers"), id);
        String raw = r.param("questionnaireAnswers", "").trim();
        JSONArray given = raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
        for (int i = 0; i < given.length(); i++) {
            JSONObject a = given.getJSONObject(i);
            answers.put(String.valueOf(a.get("id")), a.get("answers"));
        }
        JSONObject data = new JSONObject().put("answered", answers.length());
        if ("1".equals(r.param("submitResults", "0"))) {
            if (answerCounts(forms.getJSONObject(id).getJSONObject("questions"), answers)[2] > 0) {
                return PortalServer.failure("answerRequired", "Answer every required question before you submit.");
            }
            JSONArray subs = PortalServer.list(area, "submissions");
            JSONObject sub = new JSONObject().put("assessmentSubmissionID", "sub" + (subs.length() + 1) + s.newKey().substring(0, 4))
                    .put("assessmentID", id).put("dateSubmitted", PortalServer.today())
                    .put("answers", new JSONObject(answers.toString()));
            subs.put(sub);
            data.put("assessmentSubmissionID", sub.getString("assessmentSubmissionID"));
        }
        return PortalServer.success(data);
    }

    private static JSONObject surveyAnswers(PortalServer s, PortalServer.Request r) throws Exception {
        if (r.has("assessmentID")) {
            return assessmentAnswers(s, r);
        }
        JSONObject surveys = s.state().optJSONObject("surveys");
        String id = r.param("surveyID", "");
        if (surveys == null || !surveys.has(id)) {
            return PortalServer.failure("surveyNotFound", "The survey was not found.");
        }
        JSONObject all = PortalServer.area(r.member, "surveyAnswers");
        JSONObject saved = all.optJSONObject(id);
        if (saved == null) {
            saved = new JSONObject().put("answers", new JSONObject());
            all.put(id, saved);
        }
        String raw = r.param("questionnaireAnswers", "").trim();
        JSONArray given = raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
        JSONObject answers = saved.getJSONObject("answers");
        for (int i = 0; i < given.length(); i++) {
            JSONObject a = given.getJSONObject(i);
            answers.put(String.valueOf(a.get("id")), a.get("answers"));
        }
        if ("1".equals(r.param("submitResults", "0"))) {
            JSONArray sections = surveys.getJSONObject(id).getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONArray qs = sections.getJSONObject(i).getJSONArray("questions");
                for (int j = 0; j < qs.length(); j++) {
                    JSONObject q = qs.getJSONObject(j);
                    if (q.optBoolean("required", false) && !answers.has(q.getString("questionID"))) {
                        return PortalServer.failure("answerRequired", "Answer: " + q.optString("questionText"));
                    }
                }
            }
            saved.put("dateSubmitted", PortalServer.today());
        }
        return PortalServer.success(new JSONObject().put("answered", answers.length()));
    }

    private static JSONObject care(PortalServer s, PortalServer.Request r, String list, String key) throws Exception {
        JSONObject c = PortalServer.byId(r.member.optJSONArray(list), key, r.param(key));
        if (c == null) {
            return PortalServer.failure("itemNotFound", "The item was not found.");
        }
        return PortalServer.success(s.expand(c));
    }

    private static JSONObject careResponse(PortalServer s, PortalServer.Request r, String list, String key)
            throws Exception {
        JSONObject c = PortalServer.byId(r.member.optJSONArray(list), key, r.param(key));
        if (c == null) {
            return PortalServer.failure("itemNotFound", "The item was not found.");
        }
        JSONObject choice = PortalServer.byId(c.optJSONArray("responseChoices"), "responseID", r.param("responseID"));
        if (choice == null) {
            return PortalServer.failure("invalidResponse", "Choose one of the responses.");
        }
        String date = r.param("responseDate", "");
        if (choice.optBoolean("promptForDate", false) && date.isEmpty()) {
            return PortalServer.failure("dateRequired", "Enter the date.");
        }
        if (!date.isEmpty() && (!validDate(date) || date.compareTo(PortalServer.today()) > 0)) {
            return PortalServer.failure("invalidDate", "Enter a date that is not in the future.");
        }
        c.put("currentResponseID", choice.get("responseID"));
        c.put("currentResponseDate", date);
        c.put("currentResponseComment", r.param("responseComment", ""));
        return PortalServer.success(new JSONObject());
    }

    private static JSONObject pageLayout(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject pages = s.state().optJSONObject("pageLayouts");
        String id = r.param("pageLayoutID", "");
        if (pages == null || !pages.has(id)) {
            return PortalServer.failure("pageNotFound", "The page was not found.");
        }
        JSONObject page = (JSONObject) s.expand(pages.getJSONObject(id));
        fillElements(r.member, page.optJSONArray("layoutElements"));
        if (!page.has("themeElements")) {
            page.put("themeElements", new JSONObject());
        }
        return PortalServer.success(page);
    }

    private static JSONObject pageGroup(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject groups = s.state().optJSONObject("pageLayoutGroups");
        JSONObject pages = s.state().optJSONObject("pageLayouts");
        String id = r.param("pageLayoutGroupID", "");
        if (groups == null || !groups.has(id)) {
            return PortalServer.failure("groupNotFound", "The page group was not found.");
        }
        JSONObject g = groups.getJSONObject(id);
        JSONArray out = new JSONArray();
        JSONArray ids = g.getJSONArray("pageIDs");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject p = (JSONObject) s.expand(pages.getJSONObject(ids.getString(i)));
            fillElements(r.member, p.optJSONArray("layoutElements"));
            p.put("pageID", ids.getString(i));
            p.put("fetchBeforeDisplay", g.optBoolean("fetchBeforeDisplay", false));
            if (!p.has("themeElements")) {
                p.put("themeElements", new JSONObject());
            }
            out.put(p);
        }
        JSONObject data = new JSONObject();
        data.put("layoutPages", out);
        data.put("initialPageIndex", Math.min(g.optInt("initialPageIndex", 0), Math.max(0, out.length() - 1)));
        data.put("displayType", g.optString("displayType", "pages"));
        return PortalServer.success(data);
    }

    /** Puts the member's saved inputs and selections into the elements (recursively). */
    private static void fillElements(JSONObject member, JSONArray elements) throws JSONException {
        for (int i = 0; elements != null && i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            String id = e.optString("layoutElementID");
            JSONObject inputs = PortalServer.area(member, "pageInputs").optJSONObject(id);
            JSONArray items = e.optJSONArray("inputs");
            for (int j = 0; inputs != null && items != null && j < items.length(); j++) {
                JSONObject in = items.getJSONObject(j);
                if (inputs.has(in.optString("itemID"))) {
                    in.put("currentAnswers", inputs.get(in.optString("itemID")));
                }
            }
            JSONArray selected = PortalServer.area(member, "pageSelections").optJSONArray(id);
            JSONArray sel = e.optJSONArray("selectionItems");
            for (int j = 0; selected != null && sel != null && j < sel.length(); j++) {
                JSONObject it = sel.getJSONObject(j);
                boolean on = false;
                for (int k = 0; k < selected.length(); k++) {
                    on |= selected.getString(k).equals(it.optString("itemID"));
                }
                it.put("selected", on);
            }
            fillElements(member, e.optJSONArray("layoutElements"));
        }
    }

    private static JSONObject dataSource(PortalServer s, PortalServer.Request r, boolean search) throws Exception {
        JSONObject sources = s.state().optJSONObject("dataSources");
        String id = r.param("layoutElementID", "");
        if (sources == null || !sources.has(id)) {
            return PortalServer.failure("sourceNotFound", "The list was not found.");
        }
        JSONObject src = sources.getJSONObject(id);
        JSONArray rows = src.getJSONArray("rows");
        String query = "";
        if (r.has("parameters")) {
            JSONObject p = new JSONObject(r.param("parameters"));
            for (String k : p.keySet()) {
                query = p.optString(k, "").trim().toLowerCase(Locale.US);
            }
        }
        JSONArray matched = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (query.isEmpty() || row.toString().toLowerCase(Locale.US).contains(query)) {
                matched.put(s.expand(row));
            }
        }
        int pageSize = src.optInt("pagination", 10);
        int offset = Integer.parseInt(r.param("offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < matched.length() && i < offset + pageSize; i++) {
            page.put(matched.get(i));
        }
        // The app's page elements take any errorMessages key as errors: it is left out on success.
        JSONObject data = new JSONObject();
        if (search) {
            JSONObject list = new JSONObject();
            list.put("layoutElementType", "ListLayoutElement");
            list.put("layoutElementID", id + "-results");
            list.put("layoutElements", page);
            list.put("totalCount", matched.length());
            list.put("pagination", pageSize);
            data.put("layoutElements", new JSONArray().put(list));
        } else {
            data.put("layoutElements", page);
            data.put("totalCount", matched.length());
        }
        return PortalServer.success(data);
    }

    private static JSONObject findElement(JSONObject state, String id) throws JSONException {
        JSONObject pages = state.optJSONObject("pageLayouts");
        for (String k : pages == null ? new java.util.HashSet<String>() : pages.keySet()) {
            JSONObject e = findElement(pages.getJSONObject(k).optJSONArray("layoutElements"), id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private static JSONObject findElement(JSONArray elements, String id) throws JSONException {
        for (int i = 0; elements != null && i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            if (id.equals(e.optString("layoutElementID"))) {
                return e;
            }
            JSONObject inner = findElement(e.optJSONArray("layoutElements"), id);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static JSONObject selections(PortalServer s, PortalServer.Request r) throws Exception {
        String id = r.param("layoutElementID", "");
        JSONObject e = findElement(s.state(), id);
        if (e == null) {
            return PortalServer.failure("elementNotFound", "The selection list was not found.");
        }
        JSONArray chosen = new JSONObject(r.param("userSelections", "{}")).optJSONArray("selectedChoiceIDs");
        chosen = chosen == null ? new JSONArray() : chosen;
        JSONArray errors = new JSONArray();
        boolean primary = r.param("buttonID", "").equals(e.optString("primaryButtonID"));
        if (primary && e.optBoolean("selectionRequired", false) && chosen.length() == 0) {
            errors.put(new JSONObject().put("itemID", id).put("errorMessage", "Make a selection."));
        }
        if (!e.optBoolean("multipleSelectionAllowed", false) && chosen.length() > 1) {
            errors.put(new JSONObject().put("itemID", id).put("errorMessage", "Choose only one."));
        }
        JSONObject data = new JSONObject();
        if (errors.length() == 0) {
            PortalServer.area(r.member, "pageSelections").put(id, chosen);
            data.put("inAppLink", e.optString(primary ? "primaryInAppLink" : "secondaryInAppLink", ""));
        } else {
            data.put("errorMessages", errors);
            data.put("inAppLink", "");
        }
        return PortalServer.success(data);
    }

    private static JSONObject userInput(PortalServer s, PortalServer.Request r) throws Exception {
        String id = r.param("layoutElementID", "");
        JSONObject e = findElement(s.state(), id);
        if (e == null) {
            return PortalServer.failure("elementNotFound", "The form was not found.");
        }
        JSONArray given = new JSONArray(r.param("userInputs", "[]"));
        JSONObject byItem = new JSONObject();
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = given.getJSONObject(i);
            byItem.put(String.valueOf(g.get("itemID")), g.optJSONArray("answers") == null ? new JSONArray()
                    : g.getJSONArray("answers"));
        }
        // Uploaded image files are stored and their URL becomes the answer.
        for (String field : r.files.keySet()) {
            String fileId = PortalFiles.store(s, r.files.get(field));
            byItem.put(field, new JSONArray().put(new JSONObject().put("dataType", "image")
                    .put("value", s.baseUrl() + "/files/upload/" + fileId)));
        }
        JSONArray errors = new JSONArray();
        JSONArray inputs = e.optJSONArray("inputs");
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            JSONObject in = inputs.getJSONObject(i);
            String itemID = in.optString("itemID");
            JSONArray answers = byItem.optJSONArray(itemID);
            boolean empty = answers == null || answers.length() == 0
                    || (answers.length() == 1 && answers.getJSONObject(0).isNull("value"));
            if (in.optBoolean("required", false) && empty) {
                errors.put(new JSONObject().put("itemID", itemID).put("errorMessage", in.optString("label") + " is required."));
            }
            JSONObject range = in.optJSONObject("validation") == null ? null
                    : in.getJSONObject("validation").optJSONObject("rangeCheck");
            if (range != null && !empty && "number".equals(in.optString("dataType"))) {
                double v = answers.getJSONObject(0).optDouble("value", Double.NaN);
                if (!Double.isNaN(v) && (v < range.optDouble("min", -1e18) || v > range.optDouble("max", 1e18))) {
                    errors.put(new JSONObject().put("itemID", itemID).put("errorMessage", range.optString("errorMessage")));
                }
            }
        }
        JSONObject data = new JSONObject();
        if (errors.length() == 0) {
            JSONObject saved = PortalServer.area(PortalServer.area(r.member, "pageInputs"), id);
            for (String k : byItem.keySet()) {
                saved.put(k, byItem.get(k));
            }
            data.put("inAppLink", e.optString("savedInAppLink", ""));
        } else {
            data.put("errorMessages", errors);
            data.put("inAppLink", "");
        }
        return PortalServer.success(data);
    }
}
