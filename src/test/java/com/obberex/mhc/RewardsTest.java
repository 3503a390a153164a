package com.obberex.mhc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Points and Incentives (jobs 21, 22): the tabbed screens, the reward detail, self-reporting an
 * item complete and reporting it not applicable, from LoginActivity against the in-JVM portal.
 */
public class RewardsTest extends PortalSession {
    /** Each command in turn, waiting for the app after each; returns the last screen. */
    private String steps(String... commands) throws Exception {
        String screen = "";
        for (String command : commands) {
            screen = show(command);
        }
        return screen;
    }

    /** The member's reward item with the given itemID, as the portal holds it. */
    private JSONObject item(String itemID) throws Exception {
        JSONArray items = portal.member("jdoe").getJSONArray("rewardItems");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("itemID").equals(itemID)) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no reward item " + itemID);
    }

    @Test
    public void pointsTabsShowLevelProgressWaysToEarnRewardsAndHistory() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String summary = show("menu Points");
        assertTrue(summary, summary.contains("[titleView] Points"));
        // 200 + 150 points earned; Gold at 800 is 450 away; the first item not done is recommended
        assertTrue(summary, summary.contains("[chart_centerLabel] 350"));
        assertTrue(summary, summary.contains("[chart_bottomLabel1] 450"));
        assertTrue(summary, summary.contains("[chart_bottomLabel2] points to reach Gold"));
        assertTrue(summary, summary.contains("[recDescView] Biometric screening Once a year"));

        String available = show("tap Available");
        assertTrue(available, available.contains("[rewardlabel_textView] Silver"));
        assertTrue(available, available.contains("[pointsAvailable_TotalView] 350"));
        assertTrue(available, available.contains("[pointsAvailable_NextLevelView] 450"));
        assertTrue(available, available.contains("[pa_pointsDescView] Take the nutrition quiz"));
        // activities come along (the tracker module is on the menu); completed ones are left out
        assertTrue(available, available.contains("[pa_pointsDescView] Log 30 minutes of activity"));
        assertFalse(available, available.contains("Sync your tracker"));
        assertFalse(available, available.contains("Complete the health assessment"));

        String rewards = show("tap Rewards");
        assertTrue(rewards, rewards.contains("[pr_pointsLevelView] 800"));
        assertTrue(rewards, rewards.contains("[pr_pointsAmtView] $75 gift card"));
        assertTrue(rewards, rewards.contains("[rewardlabel_textView] Platinum"));

        String history = show("tap History");
        assertTrue(history, history.contains("[pr_pointsHistoryDescView] Complete the health assessment"));
        assertTrue(history, history.contains("[pr_pointsHistoryAmtView] 150 points"));
        assertTrue(history, history.contains("/files/chart/points/"));
    }

    @Test
    public void incentivesTabsShowEarnedAvailableAndCompleted() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String summary = show("menu Incentives");
        assertTrue(summary, summary.contains("[chart_centerLabel] $100"));
        assertTrue(summary, summary.contains("[chart_bottomLabel2] $175"));
        assertTrue(summary, summary.contains("[recDescView] Flu shot Once a year"));

        String available = show("tap Available");
        assertTrue(available, available.contains("[totals_view] $75"));
        assertTrue(available, available.contains("Jane Doe"));
        assertTrue(available, available.contains("[inc_nameView] Dental cleaning"));
        assertFalse(available, available.contains("Annual physical"));

        String completed = show("tap Completed");
        assertTrue(completed, completed.contains("[totals_view] $100"));
        assertTrue(completed, completed.contains("[inc_nameView] Annual physical"));
        assertFalse(completed, completed.contains("Flu shot"));

        // a completed row opens its reward detail, whose footer opens the reward's status
        String detail = show("tap Annual physical");
        assertTrue(detail, detail.contains("[detail_statusView] Completed"));
        assertTrue(detail, detail.contains("[detail_completedView] Did it!"));
        String status = show("tap rewardStatusLinkView");
        assertTrue(status, status.contains("[nameView] Annual physical reward"));
        assertTrue(status, status.contains("[titleView] Reward Status"));
    }

    @Test
    public void selfReportingAnIncentiveCompletesItAndEarnsItsReward() throws Exception {
        signIn("jdoe", "Walk2Health1");
        steps("menu Incentives", "tap Available");
        String detail = show("tap Flu shot");
        assertTrue(detail, detail.contains("[detail_statusView] Not completed"));
        assertTrue(detail, detail.contains("[detail_NAView] This does not apply to me"));

        String form = show("tap detail_notcompletedLayout");
        assertTrue(form, form.contains("[selfreport_instrView] Tell us where and when you got your flu shot."));
        run("type selfreport_locationView City clinic");
        String done = show("tap selfreport_completeButton");
        assertTrue(done, done.contains("[detail_statusView] Completed"));
        assertTrue(done, done.contains("[rewardStatusLinkView] View reward status"));
        assertFalse(done, done.contains("This does not apply to me"));

        JSONObject flu = item("502");
        assertEquals("C", flu.getString("statusCode"));
        assertEquals("City clinic", flu.getString("insuredComments"));
        // the form offers today's date, sent as yyyy-MM-dd
        assertEquals(java.time.LocalDate.now().toString(), flu.getString("dateCompleted"));
        String reward = show("tap rewardStatusLinkView");
        assertTrue(reward, reward.contains("[nameView] Flu shot"));
        assertTrue(reward, reward.contains("[fromView] Flu shot"));
    }

    @Test
    public void reportingNotApplicableTakesTheItemOffAndReturnsToTheSummary() throws Exception {
        signIn("jdoe", "Walk2Health1");
        steps("menu Incentives", "tap Available", "tap Flu shot");
        String form = show("tap detail_NALayout");
        assertTrue(form, form.contains("[NA_instrView] I cannot have a flu shot for medical reasons."));
        run("type NA_commentsView Allergic to the vaccine");
        String done = show("tap completeButton");
        assertTrue(done, done.contains("This item is now marked as not applying to you."));
        assertEquals("N", item("502").getString("statusCode"));
        assertEquals("Allergic to the vaccine", item("502").getString("notApplicableComments"));

        // OK goes to the summary, where the item no longer counts
        String summary = show("tap OK");
        assertTrue(summary, summary.contains("[chart_bottomLabel2] $150"));
        assertTrue(summary, summary.contains("[recDescView] Dental cleaning Twice a year"));
    }

    @Test
    public void selfReportAndNotApplicableRules() throws Exception {
        signIn("jdoe", "Walk2Health1");
        // an empty location is caught in the form and nothing is sent
        steps("menu Incentives", "tap Available", "tap Flu shot", "tap detail_notcompletedLayout");
        String empty = show("tap selfreport_completeButton");
        assertTrue(empty, empty.contains("Enter some text in the comments field"));
        assertEquals("A", item("502").getString("statusCode"));
        run("tap OK", "tap selfreport_cancelButton");

        // the not-applicable form requires a comment for this item
        show("tap detail_NALayout");
        String noComment = show("tap completeButton");
        assertTrue(noComment, noComment.contains("Enter some text in the comments field"));
        assertEquals("A", item("502").getString("statusCode"));
        run("tap OK", "tap cancelButton");

        // an item without not-applicable offers only the self-report
        String dental = steps("menu Incentives", "tap Available", "tap Dental cleaning");
        assertTrue(dental, dental.contains("[detail_selfreportLayout] Did it? Tap here to report it."));
        assertFalse(dental, dental.contains("This does not apply to me"));

        // a self-reported points item adds its points to the points screens
        steps("menu Points", "tap Available", "tap Biometric screening", "tap detail_notcompletedLayout");
        run("type selfreport_locationView Work fair");
        String points = show("tap selfreport_completeButton");
        assertTrue(points, points.contains("[detail_statusView] Completed"));
        assertEquals("C", item("602").getString("statusCode"));
        // a points item has no reward of its own to follow
        assertFalse(points, points.contains("View reward status"));

        // an item that cannot be self-reported shows no form
        String quiz = steps("back", "tap Available", "tap Take the nutrition quiz");
        assertFalse(quiz, quiz.contains("Did it?"));
    }
}
