/*
 * Tests the app's health screens end to end, each test signing a member in on a fresh device and
 * portal and then driving taps and typing through the shared PortalSession helpers. Screens come
 * back as text, where a bracketed view id precedes each value, and the tests match exact fragments
 * of it. Many tests also read the portal's member record straight after an action, to check what
 * the app sent. Some change that record before a screen is reloaded, to reach branches that the
 * starting data does not show.
 */
package com.obberex.mhc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Health jobs: health coach, health video and quiz, activity tracker, assessments. */
public class HealthTest extends PortalSession {
    /** The date N days from today as the portal (yyyy-MM-dd) or the screen (MM/dd/yyyy) writes it. */
    private static String date(int days, String format) {
        // A negative day count moves back from today, so date(-1, ...) is yesterday; Locale.US
        // fixes the digits and separators whatever the JVM's default locale is.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return new java.text.SimpleDateFormat(format, java.util.Locale.US).format(c.getTime());
    }

    /**
     * Gives the date as the app's screens write it, for example the dates in the activity and
     * assessment history lists.
     */
    private static String shown(int days) {
        return date(days, "MM/dd/yyyy");
    }

    /**
     * Reads jdoe's record anew on each call, so it sees whatever the app last sent, and returns
     * the first risk whose id matches; an unknown id fails the test with the id in the message.
     */
    private JSONObject risk(String id) throws Exception {
        JSONArray risks = portal.member("jdoe").getJSONObject("health").getJSONArray("risks");
        for (int i = 0; i < risks.length(); i++) {
            if (risks.getJSONObject(i).getString("healthRiskID").equals(id)) {
                return risks.getJSONObject(i);
            }
        }
        throw new AssertionError("no risk " + id);
    }

    /**
     * Because signIn boots a new device and portal, each test that uses this starts from the
     * portal's starting data; the result is the risk's detail screen.
     */
    private String openRisk(String name) throws Exception {
        signIn("jdoe", "Walk2Health1");
        show("menu Health Coach");
        return show("tap " + name);
    }

    /**
     * The screen lists every label and value pair in turn, so the name check only passes when the
     * value sits directly below it, on the next line.
     */
    @Test
    public void healthCoachShowsBiometricsAndRisksTabs() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu Health Coach");
        assertTrue(screen, screen.contains("My Biometrics") && screen.contains("My Health Risks"));
        assertTrue(screen, screen.contains("[bar_nameLabel] Blood pressure (systolic)\n[bar_valueLabel] 128 mmHg"));
        assertTrue(screen, screen.contains("[bar_nameLabel] Body mass index\n[bar_valueLabel] 26.4"));
        assertFalse(screen, screen.contains("Diabetes"));

        // Diabetes appears only on the risks tab and body mass index only on the biometrics tab,
        // so each tab holds its own set.
        screen = show("tap My Health Risks");
        assertTrue(screen, screen.contains("[bar_nameLabel] Diabetes\n[bar_valueLabel] 104 mg/dL"));
        assertTrue(screen, screen.contains("[bar_nameLabel] Heart disease\n[bar_valueLabel] 185 mg/dL"));
        assertFalse(screen, screen.contains("Body mass index"));
    }

    @Test
    public void riskDetailHistoryAddAndDeleteAValue() throws Exception {
        String screen = openRisk("Blood pressure");
        assertTrue(screen, screen.contains("[healthrisk_whatIsItView] Systolic blood pressure is the top number."));
        assertTrue(screen, screen.contains("Limit salt to 2,300 mg a day."));
        assertTrue(screen, screen.contains("[inc_nameView] Biometric screening"));

        // Risk "11" is blood pressure; its history starts with two readings, 138 and 128.
        screen = show("tap healthrisk_historyView");
        assertTrue(screen, screen.contains("[valueView] 138 mmHg") && screen.contains("[valueView] 128 mmHg"));

        show("tap Add");
        // The new reading is appended, so the history of 138 and 128 grows to three, with 124 at
        // index 2, dated today in the portal's yyyy-MM-dd form.
        screen = show("type addbio_valueView 124", "tap addbio_submitButton");
        assertTrue(screen, screen.contains("[valueView] 124 mmHg\n[typeView] Self-reported"));
        JSONArray history = risk("11").getJSONArray("history");
        assertEquals(3, history.length());
        assertEquals(124, history.getJSONObject(2).getDouble("value"), 0);
        assertEquals(date(0, "yyyy-MM-dd"), history.getJSONObject(2).getString("date"));

        // The check box selects the reading added above, and Accept confirms the deletion, which
        // brings the history back to two entries.
        show("tap Edit", "tap ckView", "tap Delete");
        screen = show("tap Accept");
        assertFalse(screen, screen.contains("124 mmHg"));
        assertEquals(2, risk("11").getJSONArray("history").length());
        // Delete with nothing selected shows a prompt.
        screen = show("tap Edit", "tap Delete");
        assertTrue(screen, screen.contains("Please select the values to delete."));
    }

    @Test
    public void healthCoachBranchesAndValueChecks() throws Exception {
        // a value out of the portal's range shows the portal's message; an empty one is stopped by the app
        openRisk("Blood pressure");
        show("tap healthrisk_historyView");
        show("tap Add");
        // Nothing typed: the app shows its own prompt, and the history count of 2 checked below
        // shows that no value reached the portal.
        String screen = show("tap addbio_submitButton");
        assertTrue(screen, screen.contains("[addbio_instrReqView] Please enter a value and a date."));
        screen = show("type addbio_valueView 999", "tap addbio_submitButton");
        assertTrue(screen, screen.contains("The value is outside the allowed range."));
        assertEquals(2, risk("11").getJSONArray("history").length());
        // Dismisses the portal's range message before the menu is used again.
        show("tap OK");

        // a read-only risk offers no adding
        show("menu Health Coach");
        show("tap My Health Risks");
        show("tap Diabetes");
        screen = show("tap healthrisk_historyView");
        assertTrue(screen, screen.contains("[valueView] 104 mg/dL"));
        // The add view id is missing from the text, so Diabetes shows its history without a way to
        // add to it.
        assertFalse(screen, screen.contains("healthriskhistory_addView"));

        // a risk without a quiz names none; its factor shows the portal's value unchanged
        show("menu Health Coach");
        screen = show("tap Body mass index");
        // The quiz link view is present but its text is empty, so the label is followed at once by
        // a newline.
        assertTrue(screen, screen.contains("Body mass index\n26.4\n") && screen.contains("[healthrisk_quizLinkView] \n"));

        // an unknown value shows as such, with the incomplete-data link to the assessment
        risk("12").getJSONArray("history").getJSONObject(0).put("valueUnknown", true);
        JSONObject health = portal.member("jdoe").getJSONObject("health");
        health.put("dataIncompleteText", "Finish your health assessment to see every value.");
        show("menu Health Coach");
        screen = show("menu Health Coach");
        assertTrue(screen, screen.contains("[bar_nameLabel] Body mass index\n[bar_valueLabel] Unknown"));
        assertTrue(screen, screen.contains("Finish your health assessment to see every value."));
        // The warning link leads to the assessment list, where the Stress check row shows.
        screen = show("tap healthcoach_incompleteWarningLinkView");
        assertTrue(screen, screen.contains("[row1View] Stress check"));

        // neither set available (a member before her screening): the Unavailable tab alone, with the portal's text
        run("menu Logout", "tap Log Out", "wait");
        signInAgain("mpatel", "Family2Plan1");
        screen = show("menu Health Coach");
        assertTrue(screen, screen.contains("Health Coach opens after your screening."));
        assertFalse(screen, screen.contains("My Biometrics"));
    }

    @Test
    public void finishedVideoLeadsToTheQuizWhichIsPassed() throws Exception {
        openRisk("Blood pressure");
        // the device's media player plays the portal's video to its end at once
        String out = run("tap healthrisk_videoButtonView");
        assertTrue(out, out.contains("[media player: played " + portal.baseUrl() + "/files/video/bp.mp4 to its end]"));
        String screen = show();
        assertTrue(screen, screen.contains("Would you like to take the quiz now?"));

        // OK accepts the offer of the quiz and opens the quiz linked to the blood pressure risk.
        screen = show("tap OK");
        assertTrue(screen, screen.contains("[assessment_nameTextView] Nutrition basics"));
        assertTrue(screen, screen.contains("Which drink has no added sugar?"));

        // The stored result records question "2" answered with "3", and passing the quiz raises
        // the member's points adjustment to 50.
        screen = show("tap 2 to 3", "tap Water", "tap Fiber", "tap action_submit");
        assertTrue(screen, screen.contains("Congratulations, you passed the quiz!"));
        JSONObject result = portal.member("jdoe").getJSONObject("quizResults").getJSONObject("q1");
        assertTrue(result.getBoolean("passed"));
        assertEquals("3", result.getJSONObject("answers").getString("2"));
        assertEquals(50, portal.member("jdoe").getJSONObject("points").getInt("pointsAdjustment"));
    }

    @Test
    public void quizNeedsEveryAnswerAndCanBeFailed() throws Exception {
        openRisk("Blood pressure");
        show("tap Nutrition basics");
        // Only one answer is given, so submitting shows a prompt and no result reaches the portal.
        String screen = show("tap 1", "tap action_submit");
        assertTrue(screen, screen.contains("Please answer every question before you submit the quiz."));
        assertFalse(portal.member("jdoe").getJSONObject("quizResults").has("q1"));

        show("tap Close");
        // Wrong answers are still stored, with passed set to false and the points adjustment left
        // at 0.
        screen = show("tap Soda", "tap Trans fat", "tap action_submit");
        assertFalse(screen, screen.contains("Congratulations"));
        assertFalse(portal.member("jdoe").getJSONObject("quizResults").getJSONObject("q1").getBoolean("passed"));
        assertEquals(0, portal.member("jdoe").getJSONObject("points").getInt("pointsAdjustment"));
    }

    @Test
    public void activityTrackerSummaryAndHistoryTabs() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu Activity Tracker");
        assertTrue(screen, screen.contains("[activity_todaysStepsView] 3,200"));
        assertTrue(screen, screen.contains("[activity_totalStepsView] 237,400"));
        assertTrue(screen, screen.contains("[activity_nextLvlStepsView] 12,600"));

        screen = show("tap History");
        // Today and yesterday are each shown as a date row followed by that day's step count.
        assertTrue(screen, screen.contains("[dateView] " + shown(0) + "\n[stepsView] 3,200"));
        assertTrue(screen, screen.contains("[dateView] " + shown(-1) + "\n[stepsView] 9,900"));

        // refresh pulls the linked tracker's pending steps into today's count
        show("tap Summary");
        // After the refresh, the tracker's pending steps are added to today's count, taking it
        // from 3,200 to 4,700; the summary is checked only after leaving and reopening the
        // Activity Tracker.
        screen = show("tap activity_refreshBtn");
        show("menu Health Coach");
        screen = show("menu Activity Tracker");
        assertTrue(screen, screen.contains("[activity_todaysStepsView] 4,700"));
    }

    @Test
    public void withoutALinkedTrackerTheSummaryOffersManualEntry() throws Exception {
        signIn("mpatel", "Family2Plan1");
        String screen = show("menu Activity Tracker");
        assertTrue(screen, screen.contains("[welcomeLblView] Track your activity"));
        assertTrue(screen, screen.contains("[logActivityLinkView] Log an activity"));
        assertFalse(screen, screen.contains("activity_todaysStepsView"));

        show("tap Log an activity");
        // The logged activity reaches the portal as a single history entry of 3,000 steps for the
        // 30 entered.
        show("type logActivity_durationView 30", "tap submitButtonView");
        JSONArray history = portal.member("mpatel").getJSONObject("activity").getJSONArray("history");
        assertEquals(1, history.length());
        assertEquals(3000, history.getJSONObject(0).getInt("steps"));
    }

    @Test
    public void assessmentsAvailableHistoryAndASubmission() throws Exception {
        signIn("jdoe", "Walk2Health1");
        show("menu Activity Tracker");
        String screen = show("menu Health Assessment");
        // Each row lists the assessment's name, then its progress label and value, and then the
        // submission status where one is shown.
        assertTrue(screen, screen.contains("[row1View] Health assessment\n[row2LblView] Progress:\n[row2View] 75%"));
        assertTrue(screen, screen.contains("[row1View] Stress check\n[row2LblView] Progress:\n[row2View] 33%\n[row3LblView] Not submitted"));

        screen = show("tap History");
        assertTrue(screen, screen.contains("[row3View] 3 of 4"));
        // The past submission is dated 385 days ago and answered 3 of 4 in the list.
        assertTrue(screen, screen.contains("[row2View] " + shown(-385)));

        // Tapping the date opens that submission, showing how many questions were answered and the
        // answer kept for the question.
        screen = show("tap " + shown(-385));
        assertTrue(screen, screen.contains("Questions answered: 2 of 4"));
        assertTrue(screen, screen.contains("[question_inputView] 2"));
    }

    @Test
    public void assessmentAnswersAreSavedThenSubmitted() throws Exception {
        signIn("jdoe", "Walk2Health1");
        show("menu Activity Tracker");
        show("menu Health Assessment");
        String screen = show("tap Stress check");
        assertTrue(screen, screen.contains("How many hours do you sleep a night?"));

        // a required question left open: the answers are only saved
        screen = show("tap Often", "tap action_submit");
        assertTrue(screen, screen.contains("Your answers have been saved."));
        JSONObject area = portal.member("jdoe").getJSONObject("assessments");
        // The choice "Often" is saved for assessment a2, question 951, as a one-element array
        // holding numberValue 3; the submission count stays at 2.
        assertEquals("[{\"numberValue\":3}]", area.getJSONObject("answers").getJSONObject("a2").get("951").toString());
        assertEquals(2, area.getJSONArray("submissions").length());

        show("tap OK");
        // Filling the open question completes the required answers, so this submit adds a third
        // submission, appended last, for a2.
        screen = show("type question_inputView 7.5", "tap action_submit");
        assertTrue(screen, screen.contains("Your assessment has been submitted."));
        JSONArray submissions = area.getJSONArray("submissions");
        assertEquals(3, submissions.length());
        assertEquals("a2", submissions.getJSONObject(2).getString("assessmentID"));

        screen = show("tap OK");
        // Stress check rises from 33% to 66% and now reads Submitted.
        assertTrue(screen, screen.contains("[row1View] Stress check\n[row2LblView] Progress:\n[row2View] 66%\n[row3LblView] Submitted"));

        // a single assessment opens at once, without the list
        area.put("singleAssessment", true);
        // Opening Health Coach first makes the next Health Assessment menu load again and read the
        // changed flag.
        show("menu Health Coach");
        screen = show("menu Health Assessment");
        assertTrue(screen, screen.contains("How many days a week are you active?"));
        assertFalse(screen, screen.contains("Progress:"));
    }
}
