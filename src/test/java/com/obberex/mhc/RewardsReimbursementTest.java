/*
 * Tests the app's reimbursement screens for jdoe against the portal's starting data, in which the
 * open period "21" holds one receipt, gym-feb.jpg, and an earlier period holds the approved
 * gym-jan.jpg. Each test drives the screens through taps and typing and then reads period "21"
 * back from the portal, to check what the app sent. The steps helper waits after every command,
 * for flows where a tap opens a new screen before the next tap. Dates are worked out from today,
 * so the data keeps the same distance from the current day on every run.
 */
package com.obberex.mhc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Reimbursements (job 23): plan year, Summary, Available and History tabs; uploading, reusing,
 * editing, viewing and deleting receipts; submitting a period.
 */
public class RewardsReimbursementTest extends PortalSession {
    /**
     * show waits once, after all its commands, whereas this waits and reads the screen after each
     * command, returning the last screen.
     */
    private String steps(String... commands) throws Exception {
        String screen = "";
        for (String command : commands) {
            screen = show(command);
        }
        return screen;
    }

    /** A period of the member's current plan year (id "2"), as the portal holds it. */
    private JSONObject period(String id) throws Exception {
        // Only the first plan year in the member's data is searched; the first period with a
        // matching id is returned, and none fails the test.
        JSONArray periods = portal.member("jdoe").getJSONObject("reimbursements").getJSONArray("planYears")
                .getJSONObject(0).getJSONArray("periods");
        for (int i = 0; i < periods.length(); i++) {
            if (periods.getJSONObject(i).getString("id").equals(id)) {
                return periods.getJSONObject(i);
            }
        }
        throw new AssertionError("no period " + id);
    }

    /**
     * A negative offset gives a past day, for example day(-70, "MM/dd/yy") for the date the
     * receipts list shows as updated.
     */
    private static String day(int offset, String pattern) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
    }

    @Test
    public void tabsShowThePlanYearItsPeriodsAndTheirReceipts() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String summary = show("menu Reimbursement");
        // the priority plan year; $40 approved of 3 x $150
        assertTrue(summary, summary.contains("[text1] " + day(-120, "MM/dd/yyyy") + " - " + day(245, "MM/dd/yyyy")));
        // The plan year runs from 120 days ago to 245 days ahead; the remaining amount is 3 x $150
        // = $450 less the $40 approved, which is $410.
        assertTrue(summary, summary.contains("[chart_centerLabel] $40"));
        assertTrue(summary, summary.contains("[reimbursementsSumm_remainingView] $410 Remaining"));

        String available = show("tap Available");
        // The open period runs from 59 days ago to tomorrow, written with a short year and no
        // spaces around the dash.
        assertTrue(available, available.contains("[dateRange_view] " + day(-59, "MM/dd/yy") + "-" + day(1, "MM/dd/yy")));
        assertTrue(available, available.contains("[filename_view] gym-feb.jpg"));
        assertTrue(available, available.contains("[status_view] Uploaded"));
        assertTrue(available, available.contains("[edit_receipt] Edit"));
        // gym-jan.jpg belongs to an earlier period, so it appears only under History, with no Edit
        // link.
        assertFalse(available, available.contains("gym-jan.jpg"));

        String history = show("tap History");
        assertTrue(history, history.contains("[filename_view] gym-jan.jpg"));
        assertTrue(history, history.contains("[status_view] Approved"));
        assertFalse(history, history.contains("[edit_receipt]"));

        // View opens the receipt read-only
        String view = show("tap view_receipt");
        assertTrue(view, view.contains("Approved"));
        // The viewed receipt is gym-jan.jpg, approved and last updated 70 days ago.
        assertTrue(view, view.contains("Updated " + day(-70, "MM/dd/yyyy")));
        assertFalse(view, view.contains("Choose an image"));
    }

    @Test
    public void uploadingAReceiptImageAddsItToThePeriod() throws Exception {
        signIn("jdoe", "Walk2Health1");
        // the Summary's upload link asks for the period first
        String periods = steps("menu Reimbursement", "tap reimbursementsSumm_uploadReceiptView");
        assertTrue(periods, periods.contains("Select a period"));
        // The period is chosen by tapping its date range; the form then shows the range with a
        // full year and a spaced dash.
        String form = show("tap " + day(-59, "MM/dd/yy") + "-" + day(1, "MM/dd/yy"));
        assertTrue(form, form.contains(day(-59, "MM/dd/yyyy") + " - " + day(1, "MM/dd/yyyy")));
        assertTrue(form, form.contains("[text1] Gym membership"));

        // Typing needs no wait, so run is used; show waits and returns the screen once the image
        // is picked.
        run("type amountView 12.50");
        String picked = show("tap Choose an image");
        assertTrue(picked, picked.contains("[filename_view] photo.png"));
        String done = show("tap Submit");
        assertTrue(done, done.contains("[amt_view] $12.50"));
        assertTrue(done, done.contains("[filename_view] photo.png"));

        // The new receipt is appended after gym-feb.jpg, and the amount is kept as the string that
        // was typed.
        JSONArray receipts = period("21").getJSONArray("receipts");
        assertEquals(2, receipts.length());
        JSONObject added = receipts.getJSONObject(1);
        assertEquals("Gym membership", added.getString("programName"));
        assertEquals("12.50", added.getString("amount"));
        assertEquals("photo.png", added.getString("fileName"));
        assertTrue(added.getString("imageURL"), added.getString("imageURL").contains("/files/upload/"));
    }

    @Test
    public void reusingEditingAndDeletingReceipts() throws Exception {
        signIn("jdoe", "Walk2Health1");
        steps("menu Reimbursement", "tap Available", "tap uploadButton");
        run("type amountView 25");
        // the reuse picker lists the receipts of every period; Done hands the chosen one back
        String earlier = show("tap Use a receipt you uploaded before");
        assertTrue(earlier, earlier.contains("[filename_view] gym-jan.jpg"));
        // The picker row of gym-jan.jpg is labelled with its update date, 70 days ago, with a
        // short year.
        run("tap Updated " + day(-70, "MM/dd/yy"));
        String chosen = show("tap doneLink");
        assertTrue(chosen, chosen.contains("[filename_view] gym-jan.jpg"));
        String reused = show("tap Submit");
        assertTrue(reused, reused.contains("[amt_view] $25"));
        // The reused receipt keeps the earlier file name and its image URL, so no new image is
        // uploaded.
        JSONObject copy = period("21").getJSONArray("receipts").getJSONObject(1);
        assertEquals("gym-jan.jpg", copy.getString("fileName"));
        assertTrue(copy.getString("imageURL"), copy.getString("imageURL").endsWith("/files/img/receipt-1.png"));

        // Edit changes the first receipt in place
        String edit = show("tap edit_receipt");
        // The first row is gym-feb.jpg, whose amount of 40 fills the form; saving 45 changes it at
        // index 0 and leaves the count at 2.
        assertTrue(edit, edit.contains("[amountView] 40"));
        run("type amountView 45");
        String edited = show("tap Submit");
        assertTrue(edited, edited.contains("[amt_view] $45"));
        assertEquals("45", period("21").getJSONArray("receipts").getJSONObject(0).getString("amount"));

        // Delete asks first, then removes it
        String confirm = show("tap delete_receipt");
        assertTrue(confirm, confirm.contains("Are you sure you want to delete this receipt?"));
        String deleted = show("tap Accept");
        assertFalse(deleted, deleted.contains("gym-feb.jpg"));
        // Deleting the first row removes gym-feb.jpg, so only the reused gym-jan.jpg remains.
        JSONArray left = period("21").getJSONArray("receipts");
        assertEquals(1, left.length());
        assertEquals("gym-jan.jpg", left.getJSONObject(0).getString("fileName"));
    }

    @Test
    public void submittingAPeriodSendsItsReceiptsForReview() throws Exception {
        signIn("jdoe", "Walk2Health1");
        // Submitting the period sets its status to "submitted" and removes its receipts from
        // Available.
        String available = steps("menu Reimbursement", "tap Available", "tap submitButton");
        assertFalse(available, available.contains("gym-feb.jpg"));
        assertEquals("submitted", period("21").getString("status"));

        String history = show("tap History");
        assertTrue(history, history.contains("[filename_view] gym-feb.jpg"));
        assertTrue(history, history.contains("[status_view] Under review"));
    }

    @Test
    public void receiptFormChecksAndThePortalsRefusal() throws Exception {
        signIn("jdoe", "Walk2Health1");
        steps("menu Reimbursement", "tap Available", "tap uploadButton");
        // nothing typed: the form names the missing amount and sends nothing
        String empty = show("tap Submit");
        assertTrue(empty, empty.contains("[errorView] Amount: This field is required"));
        // an amount but no receipt image
        run("type amountView 30");
        String noImage = show("tap Submit");
        assertTrue(noImage, noImage.contains("[errorView] Receipt: This field is required"));
        // Neither incomplete form sent a receipt, so period "21" still holds only gym-feb.jpg.
        assertEquals(1, period("21").getJSONArray("receipts").length());

        // more than the period allows: the portal refuses and its message is shown
        run("type amountView 500");
        show("tap Choose an image");
        String refused = show("tap Submit");
        assertTrue(refused, refused.contains("The receipts of this period may add up to at most $150."));
        assertEquals(1, period("21").getJSONArray("receipts").length());

        // Cancel closes the form without a call
        String cancelled = steps("tap OK", "tap Cancel");
        assertFalse(cancelled, cancelled.contains("Choose an image"));
        assertEquals(1, period("21").getJSONArray("receipts").length());
    }
}
