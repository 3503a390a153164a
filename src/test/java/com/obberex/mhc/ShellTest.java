/*
 * Drives the app from its login screen through a scripted device session against the in-JVM
 * portal, covering the drawer, home, notifications, help pages, activity logging, the ID card
 * download and server images. Each test pairs the printed screen text with the JSON state the
 * portal keeps for the member, and several tests change that state between commands so the app's
 * next poll or reload shows the change. The helpers read what the screen printout cannot give: web
 * view contents across all windows, drawer rows built from the adapter, the points badge and one
 * portal message by id. Most tests begin with home(), which calls start(false) and signs in, while
 * the two-pane and tablet tests call start(true) themselves.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation shell, base screen, home, notifications, help and resources, activity logging,
 * documents and server images (jobs 12-20), from LoginActivity against the in-JVM portal server.
 */
public class ShellTest extends PortalSession {
    /** The HTML or URL of every web view shown, in every window. */
    static String webPages() {
        // Walks every root view that WindowManagerGlobal knows, not only the top activity's, so
        // web views inside dialogs and popups count too. Each web view adds its last
        // loadDataWithBaseURL HTML (when there is one), then a space, its URL and a newline; a
        // page given only as data has no URL, so its line ends in " null".
        StringBuilder out = new StringBuilder();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            webPages(global.getRootView(name), out);
        }
        return out.toString();
    }

    private static void webPages(View view, StringBuilder out) {
        // A hidden view skips its whole subtree, so a web view in a closed pane or a hidden
        // fragment adds nothing.
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            // Only pages loaded with a base URL give their HTML here; any other web view adds just
            // its URL.
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                out.append(shadowOf(web).getLastLoadDataWithBaseURL().data);
            }
            out.append(' ').append(web.getUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webPages(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Signs in on the login screen that is showing, passing the fingerprint opt-in prompt by. */
    private String home(String username, String password) throws Exception {
        // When the biometric opt-in screen comes up first, its skip link is tapped and the screen
        // after it is returned, so callers land past the offer.
        String screen = signInAgain(username, password);
        return screen.startsWith("[RecommendBiometricAuthActivity]") ? show("tap skip_link") : screen;
    }

    private String home() throws Exception {
        // start(false) comes first; the member and password that follow are the ones whose portal
        // data most tests here assert on.
        start(false);
        return home("jdoe", "Walk2Health1");
    }

    /** The +N points badge of the action bar flashes its text (drawn while its animation runs). */
    private void assertPointsBadge(String text) {
        // The badge is looked up in the top activity's decor view and its text is read directly,
        // not taken from the screen printout.
        TextView badge = device.top().getWindow().getDecorView().findViewById(R.id.points_label);
        assertEquals(text, badge.getText().toString());
        // Zero means the app handed its pending point change to the badge and did not leave it to
        // report again.
        assertEquals(0, MhcUser.getInstance().getUnreportedPointChange());
    }

    /** The rows of the navigation drawer, as it shows them when opened. */
    private String drawerRows() {
        // Each row is built with getView(i, null, list) instead of reading drawn children, so rows
        // scrolled out of sight, or a closed drawer, still count.
        ListView list = device.top().getWindow().getDecorView().findViewById(R.id.list_slidermenu);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View name = row.findViewById(R.id.menuNameView);
            // A row whose layout has no TextView under menuNameView adds no line.
            if (name instanceof TextView) {
                rows.append(((TextView) name).getText()).append('\n');
            }
        }
        return rows.toString();
    }

    /**
     * A linear search of the member's messages on the portal; it returns null once the id is gone,
     * which the delete test relies on.
     */
    private JSONObject message(String username, String id) throws Exception {
        JSONArray messages = portal.member(username).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("id").equals(id)) {
                return messages.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void drawerRowsFromThePortalOpenTheirModules() throws Exception {
        home();
        // The first rows must come in this order, with the portal's unread count of 2 inside the
        // Notifications label.
        assertTrue(drawerRows(), drawerRows().contains("Home\nNotifications (2)\nRewards\nPoints\n"));
        String screen = show("menu Incentives");
        assertTrue(screen, screen.contains("[titleView] Incentives"));
        assertTrue(screen, screen.contains("Flu shot Once a year"));
        screen = show("menu Dependents");
        assertTrue(screen, screen.contains("[titleView] Dependents"));
        assertTrue(screen, screen.contains("[dependent_nameView] Tom Doe"));
        // Dependents opens inside the phone navigation activity instead of starting an activity of
        // its own.
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
        // a row whose module the app does not know: the placeholder screen
        show("menu Sleep Coach");
        // The unknown module leaves a PlaceholderFragment in frame_container, so the check reads
        // the fragment manager rather than the screen text.
        assertTrue(((androidx.fragment.app.FragmentActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof PlaceholderFragment);
    }

    @Test
    public void twoPaneListOpensTheModuleBesideTheMenu() throws Exception {
        start(true);
        home("jdoe", "Walk2Health1");
        String screen = show("menu Store");
        // On the tablet layout, the drawer row opens MenuItemListActivity, which shows the menu
        // list and the module's pane on one screen; the row name, the balance and the module title
        // all appear together.
        assertTrue(screen, screen.startsWith("[MenuItemListActivity]"));
        assertTrue(screen, screen.contains("[menuNameView] Store"));
        assertTrue(screen, screen.contains("[userBalanceView] Balance: 250 points"));
        assertTrue(screen, screen.contains("[titleView] Store"));
    }

    @Test
    public void readingARewardedMessageShowsThePointsBadgeTheModalAndRunsTheClientActions() throws Exception {
        home();
        show("menu Notifications");
        // Opening this message is what the portal rewards: 5 points plus client actions, which the
        // assertions below check one by one.
        String screen = show("tap New challenge: Coast to Coast");
        // +N badge (MhcFragment.setUnReportedPoints hands the portal's 5 to MhcUser)
        assertPointsBadge("+5");
        assertTrue(screen, screen.contains("[titleView] You are in the race"));
        assertTrue(screen, screen.contains("Your race code COAST2COAST is on your clipboard."));
        // The portal's record holds the same 5 points that the badge shows.
        assertEquals(5, portal.member("jdoe").getJSONObject("points").getInt("pointsAdjustment"));
        // copyToClipboard
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The race code is read back through getHtmlText of the clip's first item.
        assertEquals("COAST2COAST", clipboard.getPrimaryClip().getItemAt(0).getHtmlText());
        // enterRatingsInApp: no store on the device, the review request fails and is counted
        run("wait 10");
        assertEquals("1", UIHelper.getStoredValue(RuntimeEnvironment.getApplication(), "ar_fail", ""));
        // linkExternalApp: the portal holds a pending link of the app
        assertTrue(portal.state().toString(), portal.state().getJSONObject("pendingAppLinks").toString().contains("stepcloud"));
        // the modal's button follows its link
        screen = show("tap See the race");
        // The modal's button follows its in-app link, so the Challenges screen is the one that
        // follows.
        assertTrue(screen, screen.contains("[titleView] Challenges"));
    }

    @Test
    public void infoIconShowsThePagesInfoContentFromThePortal() throws Exception {
        home();
        show("tap action_infoContent");
        String pages = webPages();
        // The info page must hold the portal's infoContent entry stored under the Profile key.
        assertTrue(pages, pages.contains(portal.state().getJSONObject("infoContent").getString("Profile")));
    }

    @Test
    public void pollBringsTheNewUnreadCountAndLogoAndAStaleMenuIsReloaded() throws Exception {
        home();
        // The logo URL comes from the portal at sign-in, and by the time home shows, the image
        // must already be cached on storage under that URL.
        assertEquals(portal.baseUrl() + "/files/img/logo-small.png", MhcUser.getInstance().getLogoURL());
        assertNotNull(Utils.loadImageFromStorage(RuntimeEnvironment.getApplication(), MhcUser.getInstance().getLogoURL()));
        // a new message and a new menu row arrive on the portal
        portal.member("jdoe").getJSONArray("messages").put(new JSONObject()
                .put("id", "9").put("subject", "Walk this weekend").put("body", "<p>Join us.</p>")
                .put("opened", false).put("deliveredDate", "2026-01-01 09:00:00"));
        // The new row goes into the first menu group, with an in-app link to a resource page.
        portal.member("jdoe").getJSONArray("menu").getJSONObject(0).getJSONArray("items")
                .put(new JSONObject().put("name", "Health Guide").put("inAppLink", "Resources/resource-1"));
        // Thirty seconds on the clock let the app's poll run; the poll brings the unread count
        // (now 3), while the new menu row is not expected until the menu reloads.
        String screen = show("wait 30");
        assertTrue(drawerRows(), drawerRows().contains("Notifications (3)\n"));
        // the menu was loaded 16 minutes ago: the next screen reloads it
        java.lang.reflect.Field loaded = MhcUser.class.getDeclaredField("menuLoadedTime");
        loaded.setAccessible(true);
        loaded.set(MhcUser.getInstance(), System.currentTimeMillis() - 16 * 60 * 1000);
        screen = show("tap Get your flu shot");
        // After moving to another screen, the reloaded menu holds the new row and keeps the polled
        // count.
        assertTrue(drawerRows(), drawerRows().contains("Health Guide") && drawerRows().contains("Notifications (3)\n"));
        screen = show("menu Health Guide");
        // The row opens resource-1, whose title is Wellness Guide and not the row's own name.
        assertTrue(screen, screen.contains("[titleView] Wellness Guide"));
    }

    @Test
    public void homeShowsTilesBannersAndTheirLinks() throws Exception {
        String screen = home();
        assertTrue(screen, screen.contains("[titleView] Home"));
        assertTrue(screen, screen.contains("[tile_centerLabel] 350"));
        assertTrue(screen, screen.contains("[tile_centerLabel] 3200"));
        assertTrue(screen, screen.contains("[recView] Get your flu shot"));
        assertTrue(screen, screen.contains("[subjectView] New challenge: Coast to Coast"));
        screen = show("tap Get your flu shot");
        assertTrue(screen, screen.contains("[detail_nameView] Flu shot"));
        screen = show("back");
        // Exactly one recView banner must be shown after coming back. The split uses limit -1 so
        // that trailing empty pieces are kept; pieces minus one is the number of matches, so "x
        // [recView] y" gives 2 - 1 = 1, and a banner added twice would give 2.
        assertEquals(screen, 1, screen.split("\\[recView\\]", -1).length - 1);
        screen = show("tap Steps today");
        // A tile tap opens its module; the steps tile leads to Activity Tracker.
        assertTrue(screen, screen.contains("[titleView] Activity Tracker"));
    }

    @Test
    public void homeOnATabletListsTheMessagesAndOpensOne() throws Exception {
        start(true);
        String screen = home("jdoe", "Walk2Health1");
        assertTrue(screen, screen.contains("[subjectView] New challenge: Coast to Coast"));
        // run taps without reading the screen; the detail is not ready until its theme wait ends.
        run("tap Your flu shot reward is waiting");
        // the detail waits up to 10 s for its page theme, checking each second
        screen = show("wait 11");
        assertTrue(screen, screen.contains("[messageSubjectView] Your flu shot reward is waiting"));
        // Opening the message in the tablet pane also marks message 2 opened on the portal.
        assertTrue(message("jdoe", "2").getBoolean("opened"));
    }

    @Test
    public void activityCardPopsUpOnceAndOpensItsLink() throws Exception {
        start(false);
        String screen = home("newbie", "Fresh2Start1");
        // This member may first be shown the EULA and then the biometric offer, in that order,
        // which home() alone does not pass.
        if (screen.contains("[eula_agreeButton]")) {
            screen = show("tap eula_agreeButton");
        }
        if (screen.startsWith("[RecommendBiometricAuthActivity]")) {
            screen = show("tap skip_link");
        }
        assertTrue(screen, screen.contains("[popupcard_descView] Complete your profile to get started"));
        assertTrue(screen, screen.contains("[popupcard_valueView] 50"));
        // The tap's own output is joined with the settled screen after "wait", so the checks see
        // where the card's button led and that the card did not show again.
        screen = run("tap popupcard_navigateButton") + show("wait");
        assertTrue(screen, screen.contains("[titleView] Profile"));
        assertFalse(screen, screen.contains("popupcard_descView"));
    }

    @Test
    public void notificationsListDetailMarksReadAndEditDeletes() throws Exception {
        home();
        String screen = show("menu Notifications");
        assertTrue(screen, screen.contains("[subjectView] New challenge: Coast to Coast"));
        assertTrue(screen, screen.contains("[subjectView] Welcome to your health portal"));
        screen = show("tap Your flu shot reward is waiting");
        assertTrue(screen, screen.contains("[messageSubjectView] Your flu shot reward is waiting"));
        // The message body is HTML given to a web view, so it is read through webPages() and not
        // from the screen text.
        assertTrue(webPages(), webPages().contains("Get your flu shot and earn <b>$25</b>."));
        assertTrue(message("jdoe", "2").getBoolean("opened"));
        show("back");
        // Edit mode, then delete with no row selected.
        show("tap action_edit");
        show("tap action_delete");
        screen = run("screen");
        // nothing selected: the app says so and sends nothing
        assertTrue(screen, screen.contains("[infodialog_messageView] " + RuntimeEnvironment.getApplication().getString(R.string.no_messages_selected)));
        // The portal still holds all three messages.
        assertEquals(3, portal.member("jdoe").getJSONArray("messages").length());
        show("tap infodialog_buttonView");
        // In edit mode, tapping a row selects it for deletion instead of opening it.
        show("tap Welcome to your health portal");
        show("tap action_delete");
        screen = show("tap Accept");
        // Message id 1 is gone from the portal and two messages remain.
        assertEquals(null, message("jdoe", "1"));
        assertEquals(2, portal.member("jdoe").getJSONArray("messages").length());
        screen = show("menu Notifications");
        assertFalse(screen, screen.contains("Welcome to your health portal"));
    }

    @Test
    public void topicLinkInAMessageOpensTheOptOutDialogWhichNeedsAComment() throws Exception {
        home();
        show("menu Notifications");
        show("tap Welcome to your health portal");
        // The link goes to the message page's web view client as a tap would; topic-2 belongs to
        // the topic at index 1 of optOutTopics, which the checks below read.
        String screen = show("link com.obberex://Profile/topic-2");
        assertTrue(screen, screen.contains("[optout_textView] Opt out of weight management messages."));
        screen = show("tap optout_confirmButton");
        assertTrue(screen, screen.contains(RuntimeEnvironment.getApplication().getString(R.string.comments_required)));
        // Confirming without a comment shows the comments-required message and leaves the topic's
        // isOptOut false on the portal.
        assertFalse(portal.member("jdoe").getJSONArray("optOutTopics").getJSONObject(1).getBoolean("isOptOut"));
        show("tap infodialog_buttonView");
        run("type optout_commentsView Too many messages");
        screen = show("tap optout_confirmButton");
        assertTrue(screen, screen.contains("[confirmLabel]"));
        JSONObject topic = portal.member("jdoe").getJSONArray("optOutTopics").getJSONObject(1);
        assertTrue(topic.toString(), topic.getBoolean("isOptOut"));
        // The typed comment is stored with the topic as notApplicableComments.
        assertEquals("Too many messages", topic.getString("notApplicableComments"));
    }

    @Test
    public void helpCenterAndAResourcePageShowThePortalsPages() throws Exception {
        home();
        String screen = show("menu Help Center");
        // The help page is loaded by URL from the portal's files, so the screen prints the
        // address.
        assertTrue(screen, screen.contains("[app_webView] web page " + portal.baseUrl() + "/files/help.html"));
        screen = show("menu Wellness Guide");
        assertTrue(screen, screen.contains("[titleView] Wellness Guide"));
        // The resource page is given to the web view as data and greets the member by first name,
        // so it is checked through webPages().
        assertTrue(webPages(), webPages().contains("Hello Jane, here are simple steps to better health."));
    }

    @Test
    public void logARunOnTheChallengeWithoutATracker() throws Exception {
        start(false);
        // Every external app of the member is marked unlinked before sign-in, so the challenge
        // offers manual entry through enterSteps_button.
        JSONArray apps = portal.member("jdoe").getJSONArray("externalApps");
        for (int i = 0; i < apps.length(); i++) {
            apps.getJSONObject(i).put("linked", false);
        }
        home("jdoe", "Walk2Health1");
        show("menu Challenges");
        show("tap Progress");
        String screen = show("tap enterSteps_button");
        assertTrue(screen, screen.contains("[logActivity_durationView]"));
        // the device turns: the dialog comes back with the challenge's values
        device.top().recreate();
        String turned = show();
        // Everything from the first "--- window" marker on, meaning the dialog windows, must print
        // the same before and after. Both screens need a second window, since indexOf gives -1
        // otherwise and substring(-1) throws.
        assertEquals(screen.substring(screen.indexOf("--- window")), turned.substring(turned.indexOf("--- window")));
        screen = show("tap submitButtonView");
        assertTrue(screen, screen.contains("[logActivity_errorView] Please enter a date and a duration."));
        run("type logActivity_durationView 30");
        run("tap Running");
        // With a duration of 30 and Running chosen, the submit closes the dialog and earns 5
        // points.
        screen = show("tap submitButtonView");
        assertTrue(screen, screen.contains("[enterSteps_button]"));
        assertPointsBadge("+5");
        String entries = portal.member("jdoe").getJSONObject("activity").toString();
        // The portal stores the entry with the minutes as a number and the activity name in lower
        // case.
        assertTrue(entries, entries.contains("\"minutes\":30") && entries.contains("\"activity\":\"running\""));
    }

    @Test
    public void refreshFromDeviceSyncsTheTrackersPendingSteps() throws Exception {
        home();
        show("menu Challenges");
        String before = show("tap Progress");
        assertTrue(before, before.contains("[today_view] 1.6 miles"));
        String screen = show("tap activity_refreshBtn");
        // The refresh pulls the tracker's pending steps, moving today's distance from 1.6 to 2.4
        // miles.
        assertTrue(screen, screen.contains("[today_view] 2.4 miles"));
        // After the sync, the first external app's record on the portal no longer holds 1500.
        assertFalse(portal.member("jdoe").getJSONArray("externalApps").getJSONObject(0).toString().contains("1500"));
    }

    @Test
    public void cardPdfIsSavedWhereThePickerSays() throws Exception {
        home();
        show("menu ID Cards");
        String saved = run("tap download_linkView");
        // Device's save dialog prints "[save dialog: saved as <path>]" after keeping the offered
        // file name.
        assertTrue(saved, saved.startsWith("[save dialog: saved as ") && saved.contains("medical_id_card_Jane_Doe.pdf"));
        // The wait lets the download finish writing the file before it is read.
        run("wait");
        // "[save dialog: saved as " is 23 characters long, so the path runs from index 23 to the
        // first ']'; a path holding ']' would be cut short.
        java.io.File file = new java.io.File(saved.substring(23, saved.indexOf(']')));
        // ISO-8859-1 maps each byte to one char, so the PDF's binary bytes survive for the prefix
        // and text checks.
        String pdf = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("ID card"));
    }

    @Test
    public void homeBackgroundImageIsFetchedFromThePortalAndCached() throws Exception {
        home();
        String url = portal.baseUrl() + "/files/img/home-background.png";
        // The background image must be in the app's storage cache under its portal URL, not only
        // shown.
        assertNotNull(Utils.loadImageFromStorage(RuntimeEnvironment.getApplication(), url));
        ImageView background = (ImageView) device.find("background_view");
        assertEquals(View.VISIBLE, background.getVisibility());
        assertNotNull(background.getDrawable());
    }
}
