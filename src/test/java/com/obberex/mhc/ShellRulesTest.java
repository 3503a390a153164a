/*
 * Checks the rules that the shell screens share, against the in-JVM portal. Link routing goes
 * through UIHelper.navigateLink, and each link is judged by the activity or fragment class that
 * ends up showing. Other tests cover the portal-driven colours and text sizes of a page, the date,
 * amount and error-message helpers of Utils, and error dialogs raised by portal refusals. home
 * restarts the app and signs in, and open follows one link and names the screen that then shows.
 * Tests that need different portal data change it before the screen that reads it is loaded or
 * tapped.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the shell jobs rest on: in-app link routing, the theme of a page, the date, amount
 * and error-message rules of Utils, and the error paths of the shell screens.
 */
public class ShellRulesTest extends PortalSession {
    /**
     * Restarts, then signs in again, and taps skip_link only when the biometric recommendation
     * screen comes up first. Otherwise it returns the sign-in result as it is.
     */
    private String home() throws Exception {
        start(false);
        String screen = signInAgain("jdoe", "Walk2Health1");
        return screen.startsWith("[RecommendBiometricAuthActivity]") ? show("tap skip_link") : screen;
    }

    /** Follows the in-app link as the screens do, and names the screen that then shows. */
    private String open(String link) throws Exception {
        // The activity on top before the link is kept, so a change of activity can be detected.
        Activity activity = device.top();
        UIHelper.navigateLink(activity, link, false);
        // Waiting lets the app finish the navigation that navigateLink started before the top
        // activity is read.
        run("wait");
        Activity top = device.top();
        // A new top activity, or one that holds no support fragments, is named by its own class.
        if (top != activity || !(top instanceof FragmentActivity)) {
            return top.getClass().getSimpleName();
        }
        // The opt-out dialog is looked up by tag in the platform fragment manager before the
        // content frame is checked, because it shows over the page.
        if (top.getFragmentManager().findFragmentByTag("topic_opt_out") != null) {
            return "TopicOptOutDialogFragment";
        }
        // Otherwise the result is the fragment in frame_container, or "" when that frame is empty.
        Fragment shown = ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return shown == null ? "" : shown.getClass().getSimpleName();
    }

    @Test
    public void navigateLinkOpensTheScreenEachKindOfLinkNames() throws Exception {
        home();
        String[][] routes = {
                {"Home", "HomeMenuFragment"},
                {"Points", "PointsTabbedFragment"},
                {"WellnessIncentives", "IncentivesTabbedFragment"},
                {"Reimbursement", "ReimbursementsTabbedFragment"},
                {"Store", "StoreTabbedFragment"},
                {"Raffles", "RafflesTabbedFragment"},
                {"EarnedRewards", "EarnedRewardsMenuFragment"},
                {"MyHealthCoach", "HealthCoachTabbedFragment"},
                {"MyActivityTracker", "ActivityTrackerTabbedFragment"},
                {"MyAssessment", "AssessmentsTabbedFragment"},
                {"IDCards", "BenefitsIDCardsMenuFragment"},
                {"Descriptions", "BenefitsSummaryMenuFragment"},
                {"HSADeductibles", "HSAandDeductiblesMenuFragment"},
                {"Doctors", "SearchDoctorsMenu"},
                {"Hospitals", "SearchHospitalsMenuFragment"},
                {"UrgentCare", "SearchMapResults"},
                {"Dependents", "SettingsDependentsMenuFragment"},
                {"HSACarrier", "SettingsHSAandCarrierMenuFragment"},
                {"Challenges/progress", "ChallengesTabbedFragment"},
                {"com.obberex://WellnessIncentives/incentive-502", "RewardDetailFragment"},
                {"Points/point-602", "RewardDetailFragment"},
                {"MessageCenter", "MessageCenterMenuFragment"},
                {"MessageCenter/message-2", "MessageCenterDetailFragment"},
                {"Resources/resource-1", "ClientResourcesMenuFragment"},
                {"Raffles/raffle-r1", "RaffleItemDetailFragment"},
                {"Store/order-1001", "StoreOrderDetailFragment"},
                {"PageLayout/page-p1", "PageLayoutFragment"},
                {"PageLayout/group-g1", "PageLayoutGroupFragment"},
                {"MyHealthCoach/survey-s1", "Survey"},
                {"MyHealthCoach/caregap-cg1", "CareGapDetailFragment"},
                {"MyHealthCoach/caregoal-gl1", "CareGoalDetailFragment"},
                {"MyActivityTracker/NoLinkedAccounts", "ActivityTrackerNoLinkedAccountsFragment"},
                {"ActivityDevicesApps/Challenges", "SettingsActivityTrackerMenuFragment"},
                {"HelpCenter", "HelpCenterMenuFragment"},
                {"Profile", "SettingsProfileMenuFragment"},
                {"NoSuchModule", "SettingsProfileMenuFragment"},
                {"Profile/topic-1", "TopicOptOutDialogFragment"},
        };
        for (String[] route : routes) {
            // The link is the assertion message, so a failure names the route that failed.
            assertEquals(route[0], route[1], open(route[0]));
        }
        // a web link leaves the app
        show("back");
        UIHelper.navigateLink(device.top(), "https://www.example.com/page", false);
        String out = run("wait");
        // The device reports an intent that leaves the app as an "[outside the app: ..." line
        // carrying the action and the URL.
        assertTrue(out, out.contains("[outside the app: android.intent.action.VIEW https://www.example.com/page"));
        // a module with no screen of its own is the placeholder screen
        Bundle args = new Bundle();
        args.putString("detail_type", "StepHistory");
        // createFragment is called directly with a detail_type argument, without going through a
        // link.
        assertEquals("PlaceholderFragment", FragmentFactory.createFragment(args).getClass().getSimpleName());
        // logout signs out
        assertEquals("LoginActivity", open("Logout"));
    }

    @Test
    public void pagesShowThePortalsThemeElementsAndDefaultsForMissingOnes() throws Exception {
        home();
        // page theme: page 15 (home) overlays the default background colour, page 17 does not
        View homeFrame = device.top().findViewById(R.id.frame_container);
        // The home page's colour overlays the default background, while the notifications list
        // keeps #F4F7FA.
        assertEquals(Color.parseColor("#EAF2F8"), ((ColorDrawable) ((View) homeFrame).getBackground()).getColor());
        show("menu Notifications");
        View listFrame = device.top().findViewById(R.id.frame_container);
        assertEquals(Color.parseColor("#F4F7FA"), ((ColorDrawable) listFrame.getBackground()).getColor());
        // element present: contentBlock.heading2 for the subject, header title in the action bar
        TextView subject = (TextView) device.find("subjectView");
        assertEquals(Color.parseColor("#1F3B57"), subject.getCurrentTextColor());
        assertEquals(18f, subject.getTextSize(), 0.01);
        TextView title = (TextView) device.find("titleView");
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(18f, title.getTextSize(), 0.01);
        // icon: the unread icon's glyph, colour and size from the portal
        TextView unread = (TextView) device.find("unread_iconView");
        // The glyph string, its colour and its size all come from the portal's icon element.
        assertEquals("\uf111", unread.getText().toString());
        assertEquals(Color.parseColor("#2A7AB0"), unread.getCurrentTextColor());
        assertEquals(12f, unread.getTextSize(), 0.01);
        // element missing: the portal has no subjectBlock, so the detail's subject takes the defaults
        show("tap New challenge: Coast to Coast");
        TextView detailSubject = (TextView) device.find("messageSubjectView");
        // With no subjectBlock from the portal, the subject falls back to 0xFF4E4E4E at 17.
        assertEquals(0xFF4E4E4E, detailSubject.getCurrentTextColor());
        assertEquals(17f, detailSubject.getTextSize(), 0.01);
    }

    @Test
    public void utilsDateAmountAndErrorRules() throws Exception {
        home();
        // dates as the screens show them
        assertEquals("12/16/2026", Utils.formatDateString("2026-12-16 09:00:00", "yyyy-MM-dd", "MM/dd/yyyy"));
        assertEquals("not a date", Utils.formatDateString("not a date", "yyyy-MM-dd", "MM/dd/yyyy"));
        assertEquals("", Utils.formatDateString(null, "yyyy-MM-dd", "MM/dd/yyyy"));
        assertTrue(Utils.isDate1BeforeDate2("12/15/2026", "12/16/2026", "MM/dd/yyyy"));
        // The comparison is strict: equal dates give false, and an empty first date gives false.
        assertFalse(Utils.isDate1BeforeDate2("12/16/2026", "12/16/2026", "MM/dd/yyyy"));
        assertFalse(Utils.isDate1BeforeDate2("", "12/16/2026", "MM/dd/yyyy"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow is formatted with Locale.US so its digits match the MM/dd/yyyy pattern. Today
        // counts as not in the future, and text that is not a date gives false.
        SimpleDateFormat us = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        assertTrue(Utils.isDateInFuture(us.format(tomorrow.getTime()), "MM/dd/yyyy"));
        assertFalse(Utils.isDateInFuture(Utils.getTodayDate("MM/dd/yyyy"), "MM/dd/yyyy"));
        assertFalse(Utils.isDateInFuture("tomorrow", "MM/dd/yyyy"));
        assertTrue(Utils.validateDate("02/28/1990"));
        // validateDate rejects an impossible day such as February 30, and a month or day without a
        // leading zero.
        assertFalse(Utils.validateDate("02/30/1990"));
        assertFalse(Utils.validateDate("2/3/1990"));
        // amounts
        assertEquals("$1,500", Utils.formatAmountAsString("1500"));
        assertEquals("$125.50", Utils.formatAmountAsString("125.5"));
        assertEquals("-$20", Utils.formatAmountAsString("-20"));
        assertEquals("$250.00", Utils.formatAmountAsStringWithCents("$250"));
        assertEquals("n/a", Utils.formatAmountAsString("n/a"));
        assertEquals("12,345", Utils.formatNumberAsString(12345));
        // error messages: the portal's, a default when it has none, and a call that fails
        JSONObject failed = Utils.getAPIResult(Utils.getUrlForApi("getResource/"), params("resourceID", "99"));
        assertEquals("failure", failed.getString("status"));
        assertEquals("resourceNotFound", Utils.parseJSON(failed, "errorCode", ""));
        assertEquals("The resource was not found.", Utils.getErrorMessage(failed, "default"));
        // A failure without a message, and a null result, both fall back to the default text.
        assertEquals("default", Utils.getErrorMessage(new JSONObject().put("status", "failure"), "default"));
        assertEquals("default", Utils.getErrorMessage(null, "default"));
        JSONObject unknown = Utils.getAPIResult(Utils.getUrlForApi("noSuchApi/"), null);
        // An unknown API still yields a JSON object whose status is not success, and the message
        // is non-empty even though the default is "".
        assertNotEquals("success", unknown.getString("status"));
        assertFalse(Utils.getErrorMessage(unknown, "").isEmpty());
    }

    /**
     * Builds the one-pair parameter list that getAPIResult takes.
     */
    private static List<NameValuePair> params(String name, String value) {
        List<NameValuePair> list = new ArrayList<>();
        list.add(new NameValuePair(name, value));
        return list;
    }

    @Test
    public void shellScreensShowThePortalsErrorMessages() throws Exception {
        start(false);
        // Every external app is set unlinked in the portal before signing in again, so the session
        // starts from that state.
        org.json.JSONArray apps = portal.member("jdoe").getJSONArray("externalApps");
        for (int i = 0; i < apps.length(); i++) {
            apps.getJSONObject(i).put("linked", false);
        }
        String screen = signInAgain("jdoe", "Walk2Health1");
        if (screen.startsWith("[RecommendBiometricAuthActivity]")) {
            show("tap skip_link");
        }
        // a session longer than a day: the portal refuses it with its message
        show("menu Challenges");
        show("tap Progress");
        show("tap enterSteps_button");
        // 2000 minutes is over the portal's limit of 1440, one day, so the portal refuses the
        // entry.
        run("type logActivity_durationView 2000");
        screen = show("tap submitButtonView");
        assertTrue(screen, screen.contains("[infodialog_messageView] Enter between 1 and 1440 minutes."));
        show("tap infodialog_buttonView");
        // a notification deleted elsewhere cannot be marked read
        show("menu Notifications");
        // The message is removed from the portal after the list has loaded, so the row on screen
        // points to a notification the portal no longer has.
        portal.member("jdoe").getJSONArray("messages").remove(1);
        screen = show("tap Your flu shot reward is waiting");
        assertTrue(screen, screen.contains("[infodialog_messageView] The notification was not found."));
        show("tap infodialog_buttonView");
        // an unknown topic: the opt-out dialog closes on the portal's message
        UIHelper.navigateLink(device.top(), "Profile/topic-99", false);
        screen = show("wait");
        assertTrue(screen, screen.contains("[infodialog_messageView] The topic was not found."));
        assertFalse(screen, screen.contains("optout_confirmButton"));
        show("tap infodialog_buttonView");
        // an unknown resource page
        UIHelper.navigateLink(device.top(), "Resources/resource-99", false);
        screen = show("wait");
        assertTrue(screen, screen.contains("The resource was not found."));
    }
}
