/*
 * Exercises the health pages built from the portal's page layouts and the to-do items opened from
 * their rows, checking both the screen text and what the portal stored for the member. The helpers
 * chain into each other: openPrograms signs in and reaches the programs page, openToDo goes on
 * from there to one to-do row, and search types into the page's search box and submits it.
 * Expected dates come from date, computed at run time relative to today, so they match what the
 * app and portal produce on the same day. Element ids such as e3 and e10 are the keys under which
 * the portal stores page selections and inputs.
 */
package com.obberex.mhc;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Health jobs reached through the portal's page layouts: the pages themselves (more results,
 * search, segments, selection list, user input with an image, page group), and the survey, care
 * gap, care goal and tracker link opened from their rows.
 */
public class HealthPagesTest extends PortalSession {
    /**
     * Today shifted by days, formatted in the US locale; for example date(-3, "MM/dd/yyyy") gives
     * the date three days ago as it appears on screen.
     */
    private static String date(int days, String format) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return new java.text.SimpleDateFormat(format, java.util.Locale.US).format(c.getTime());
    }

    /** Signs in and opens the "Wellness Programs" menu row (a page layout). */
    private String openPrograms() throws Exception {
        signIn("jdoe", "Walk2Health1");
        // The Wellness Programs menu entry is opened after Activity Tracker, and the screen
        // returned is that page.
        show("menu Activity Tracker");
        return show("menu Wellness Programs");
    }

    /**
     * Opens the to-do page from the programs page and taps the named row, returning that row's
     * screen.
     */
    private String openToDo(String row) throws Exception {
        openPrograms();
        show("tap My health to-dos");
        return show("tap " + row);
    }

    /** Types the query and presses the keyboard's search key. */
    private String search(String query) throws Exception {
        return show("type search_input " + query, "submit search_input");
    }

    private JSONObject member() throws Exception {
        return portal.member("jdoe");
    }

    /**
     * The page first shows one batch of rows with a More results row; the tap appends the
     * remaining rows and removes the More results row once nothing is left.
     */
    @Test
    public void pageShowsItsElementsAndLoadsMoreResults() throws Exception {
        String screen = openPrograms();
        assertTrue(screen, screen.contains("[titleView] Wellness programs"));
        assertTrue(screen, screen.contains("Programs for you Pick the programs you want to join."));
        assertTrue(screen, screen.contains("[tile_centerLabel] Healthy cooking"));
        // A row's two lines are joined by a newline in the screen dump.
        assertTrue(screen, screen.contains("Walking club\nMondays 6 pm"));
        assertFalse(screen, screen.contains("Stress less"));

        screen = show("tap More results");
        assertTrue(screen, screen.contains("Sleep better\nThursdays 7 pm"));
        assertTrue(screen, screen.contains("Stress less\nFridays noon"));
        assertFalse(screen, screen.contains("More results"));
    }

    @Test
    public void searchInPageAndSegmentedControl() throws Exception {
        openPrograms();
        String screen = search("sleep");
        assertTrue(screen, screen.contains("Sleep better\nThursdays 7 pm"));

        screen = search("zumba");
        assertTrue(screen, screen.contains("No records were found."));
        assertFalse(screen, screen.contains("Thursdays 7 pm"));

        screen = show("tap My info");
        assertTrue(screen, screen.contains("[titleView] My info"));
        assertTrue(screen, screen.contains("[ui_header] Tell us about you"));
    }

    @Test
    public void selectionListNeedsAChoiceThenSubmits() throws Exception {
        openPrograms();
        String screen = show("tap Join");
        assertTrue(screen, screen.contains("At least one selection is required."));
        assertFalse(member().getJSONObject("pageSelections").has("e3"));

        show("tap OK");
        screen = show("tap Walking club", "tap Sleep better", "tap Join");
        // The portal keeps the chosen ids for e3 as a JSON array, here w1 and w3.
        assertEquals("[\"w1\",\"w3\"]", member().getJSONObject("pageSelections").get("e3").toString());
        assertTrue(screen, screen.contains("[titleView] My info"));
    }

    @Test
    public void userInputSavesWithAPickedImageAndCancelResets() throws Exception {
        openPrograms();
        show("tap My info");

        // a value the form's range check refuses
        String screen = show("type ui_input 900", "tap ui_save");
        assertTrue(screen, screen.contains("[ui_err_mesg] Enter a weight between 50 and 700."));
        assertFalse(member().getJSONObject("pageInputs").has("e10"));

        // a number that does not parse is refused, not sent
        screen = show("type ui_input .", "tap ui_save");
        assertTrue(screen, screen.contains("Invalid data in input field"));
        assertFalse(member().getJSONObject("pageInputs").has("e10"));
        run("tap OK");

        // cancel puts back the value the portal holds (none yet)
        screen = show("tap ui_cancel");
        // With nothing saved yet, the field shows (150) instead of a value.
        assertTrue(screen, screen.contains("[ui_input] (150)"));

        // a picture picked in the gallery
        screen = show("tap chooseImage", "type ui_input 170", "tap ui_checkbox", "tap ui_save");
        assertTrue(screen, screen.contains("[titleView] Wellness programs"));
        JSONObject saved = member().getJSONObject("pageInputs").getJSONObject("e10");
        // Inputs are keyed by item number: 1 holds the weight, 3 the checkbox and 4 the image URL,
        // each as an array of value objects.
        assertEquals(170, saved.getJSONArray("1").getJSONObject(0).getDouble("value"), 0);
        assertTrue(saved.getJSONArray("3").getJSONObject(0).getBoolean("value"));
        String image = saved.getJSONArray("4").getJSONObject(0).getString("value");
        assertTrue(image, image.startsWith(portal.baseUrl() + "/files/upload/"));

        // the saved value comes back, and cancel returns to it
        show("tap My info");
        screen = show("type ui_input 190", "tap ui_cancel");
        // Cancel after typing 190 brings back the saved 170.
        assertTrue(screen, screen.contains("[ui_input] 170"));
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        openPrograms();
        show("tap My info");
        // the camera app takes the photo, the crop app makes it 280 x 280
        String out = run("tap uploadImage");
        assertTrue(out, out.contains("cropped to 280x280]"));

        show("type ui_input 170", "tap ui_save");
        String image = member().getJSONObject("pageInputs").getJSONObject("e10").getJSONArray("4")
                .getJSONObject(0).getString("value");
        assertTrue(image, image.startsWith(portal.baseUrl() + "/files/upload/"));
        // the cropped picture, as a JPEG
        try (java.io.InputStream in = new URL(image).openStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void pageGroupShowsItsPagesOneByOne() throws Exception {
        openPrograms();
        String screen = show("tap Take the tour");
        assertTrue(screen, screen.contains("[titleView] Wellness programs"));
        assertFalse(screen, screen.contains("[ui_header] Tell us about you"));

        screen = show("swipe left");
        assertTrue(screen, screen.contains("[titleView] My info"));
        assertTrue(screen, screen.contains("[ui_header] Tell us about you"));
    }

    @Test
    public void surveyIsAnsweredAndSubmittedOnce() throws Exception {
        String screen = openToDo("Sleep and habits survey");
        assertTrue(screen, screen.contains("How would you rate your sleep?"));
        assertTrue(screen, screen.contains("Which activities do you enjoy?"));

        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("Please answer every required question before you submit the survey."));
        assertFalse(member().getJSONObject("surveyAnswers").has("s1"));

        show("tap Close");
        screen = show("type question_inputView 3", "tap Good", "tap Yoga", "type other_editText Dancing",
                "tap action_submit");
        assertTrue(screen, screen.contains("Thank you. Your survey has been submitted."));
        JSONObject answers = member().getJSONObject("surveyAnswers").getJSONObject("s1").getJSONObject("answers");
        // Each answer is an array of typed values: the typed number, a choice as its numberValue,
        // and a choice plus the Other text as two entries.
        assertEquals("[{\"numberValue\":3}]", answers.get("101").toString());
        assertEquals("[{\"numberValue\":3}]", answers.get("102").toString());
        assertEquals("[{\"numberValue\":3},{\"stringValue\":\"Dancing\"}]", answers.get("105").toString());

        // taken again: the portal's message, no questions
        show("tap OK");
        show("menu Wellness Programs");
        show("tap My health to-dos");
        screen = show("tap Sleep and habits survey");
        assertTrue(screen, screen.contains("You completed this survey on " + date(0, "MM/dd/yyyy") + "."));
    }

    @Test
    public void careGapResponseWithADate() throws Exception {
        String screen = openToDo("Colorectal cancer screening");
        assertTrue(screen, screen.contains("[titleView] You may be due for a screening"));
        assertTrue(screen, screen.contains("Adults 45 and older should be screened."));

        screen = show("tap I have been screened");
        assertTrue(screen, screen.contains("[dateTextView] When were you screened?"));
        screen = show("type dateView " + date(-3, "MM/dd/yyyy"), "tap confirmButton");
        assertTrue(screen, screen.contains("When were you screened? " + date(-3, "MM/dd/yyyy")));
        JSONObject gap = member().getJSONArray("careGaps").getJSONObject(0);
        assertEquals("1", gap.getString("currentResponseID"));
        assertEquals(date(-3, "yyyy-MM-dd"), gap.getString("currentResponseDate"));
    }

    @Test
    public void careGoalRefusesAFutureDateThenTakesAComment() throws Exception {
        String screen = openToDo("Lower blood pressure");
        assertTrue(screen, screen.contains("[plannedView] Planned " + date(90, "MM/dd/yyyy")));

        show("tap I reached this goal");
        screen = show("type dateView " + date(5, "MM/dd/yyyy"), "tap confirmButton");
        assertTrue(screen, screen.contains("Enter a date that is not in the future."));
        JSONObject goal = member().getJSONArray("careGoals").getJSONObject(0);
        assertEquals("2", goal.getString("currentResponseID"));

        show("tap OK");
        show("tap I am working on it");
        show("type commentsView Walking and less salt", "tap confirmButton");
        assertEquals("2", goal.getString("currentResponseID"));
        assertEquals("Walking and less salt", goal.getString("currentResponseComment"));
    }

    @Test
    public void trackerAppIsLinkedThroughItsAuthorizationPage() throws Exception {
        openPrograms();
        show("tap My health to-dos");
        String out = run("tap Link StepCloud") + run("wait");
        // The state value is captured as letters and digits only, which ends the URL there.
        Matcher m = Pattern.compile("VIEW (http\\S+/files/authorize\\?state=[0-9a-zA-Z]+)").matcher(out);
        assertTrue(out, m.find());
        // The app is still unlinked until the authorization page is requested.
        assertFalse(member().getJSONArray("externalApps").getJSONObject(1).getBoolean("linked"));

        // the browser opens the authorization page, which links the app and sends it back
        HttpURLConnection page = (HttpURLConnection) new URL(m.group(1)).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertTrue(page.getHeaderField("Location"), page.getHeaderField("Location").startsWith("com.obberex://ActivityDevicesApps/"));
        JSONObject app = member().getJSONArray("externalApps").getJSONObject(1);
        assertEquals("stepcloud", app.getString("appID"));
        assertTrue(app.getBoolean("linked"));
    }
}
