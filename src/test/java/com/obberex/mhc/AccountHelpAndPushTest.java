/*
 * Drives the app through the session base class's text commands to check two things: the help
 * reachable before sign-in, and what the app does with pushed messages. Each test sends taps and
 * other commands through show or run and asserts on the returned screen text. In that text,
 * bracketed ids name views and a leading bracket names the activity in front. Push tests build a
 * command with message, send it with push, which then waits, and read back what was posted with
 * notifications, which filters the screen listing.
 */
package com.obberex.mhc;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Help on the sign-in screens (info content, support, privacy and terms pages) and push notifications. */
public class AccountHelpAndPushTest extends PortalSession {
    /**
     * The running application is used only to send the legacy broadcast straight to the app,
     * without a push command.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void infoIconShowsThePortalsHelpForEachSignInScreen() throws Exception {
        // Help is checked before any sign-in. The second part moves to registration to show that
        // the help follows the screen in front.
        start(false);
        String screen = show("tap action_infoContent");
        assertTrue(screen, screen.contains("Sign in with the username and password you chose when you registered."));
        screen = show("tap infocontent_closeButton");
        // The close button's id no longer appears in the listing, which shows the help panel was
        // dismissed.
        assertTrue(screen, !screen.contains("[infocontent_closeButton]"));

        screen = show("tap register_now_textView", "tap action_infoContent");
        assertTrue(screen, screen.startsWith("[RegisterNameActivity]")
                && screen.contains("Enter your name, date of birth and member ID exactly as on your ID card."));
    }

    @Test
    public void supportPrivacyAndTermsLinksOpenTheirPagesOverTheForm() throws Exception {
        start(false);
        String screen = show("tap support_textView");
        assertTrue(screen, screen.contains("web page https://www.support-site.example/support.html"));
        screen = show("tap Close", "tap privacy_textView");
        // After Close, the support address must be gone, so each link's page replaces the last one
        // instead of stacking over it.
        assertTrue(screen, screen.contains("web page https://www.app-vendor.example/privacy.html")
                && !screen.contains("support.html"));
        screen = show("tap Close", "tap termsofuse_textView");
        assertTrue(screen, screen.contains("web page https://www.app-vendor.example/tos.html"));
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheMessageCenter() throws Exception {
        signIn("jdoe", "Walk2Health1");
        push(message(true, "Flu shots", "Clinics are open on Saturday."));
        // The notification line joins the data title and text with a colon and a space.
        assertEquals(Arrays.asList("[notification] Flu shots: Clinics are open on Saturday."), notifications());

        // The notification is tapped by its title. It opens the navigation screen on
        // Notifications, and the home content stays listed.
        String screen = show("tap Flu shots");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Notifications")
                && screen.contains("Welcome"));
    }

    @Test
    public void pushMessagesWithoutANotificationPartAreDroppedAndTheTitleDefaults() throws Exception {
        start(false);
        push(message(false, "Data only", "Not shown."));
        // A message without a notification part posts nothing, so the listing has no notification
        // lines.
        assertEquals(0, notifications().size());

        push(message(true, null, "Points were added."));
        // An empty title falls back to the app's own title. get(0) is this message's line because
        // the data-only message above added none.
        assertEquals("[notification] Member Health: Points were added.", notifications().get(0));
    }

    @Test
    public void pushMessageWithoutATextStillPostsItsNotification() throws Exception {
        signIn("jdoe", "Walk2Health1");
        push(message(true, "Flu shots", null));
        // A null text is sent as empty, so the line ends right after the colon and space.
        assertEquals(Arrays.asList("[notification] Flu shots: "), notifications());
    }

    @Test
    public void legacyPushBroadcastPostsTheUnreadCountNotification() throws Exception {
        signIn("jdoe", "Walk2Health1");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obberex.mhc")
                .putExtra("mesg", "You have a new message.").putExtra("unread_count", "2"));
        // The wait lets the receiver post its notification before the screen is read.
        run("wait");
        // The notification title is built from the unread_count extra, here 2, and the text comes
        // from the mesg extra.
        assertEquals(Arrays.asList("[notification] 2 MHC Notification(s) Pending: You have a new message."), notifications());

        String screen = show("tap You have a new message.");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Notifications"));
    }

    /** The device's push of an FCM message: with or without a notification part, data "title" and "mesg" when not null. */
    private String message(boolean notificationPart, String title, String mesg) {
        // Nulls become empty strings. For example, message(false, "Data only", "Not shown.") gives
        // "push --data-only Data only|Not shown.", and message(true, null, "Points were added.")
        // gives "push |Points were added.".
        return "push " + (notificationPart ? "" : "--data-only ") + (title == null ? "" : title) + "|" + (mesg == null ? "" : mesg);
    }

    private void push(String message) throws Exception {
        // The wait after the command makes sure the app has handled the message before
        // notifications() reads the screen.
        run(message, "wait");
    }

    /** The posted notifications, as the screen lists them. */
    private List<String> notifications() throws Exception {
        // Keeps the notification lines in listing order, prefix included. An empty list means
        // nothing was posted.
        List<String> posted = new ArrayList<>();
        for (String line : run("screen").split("\n")) {
            if (line.startsWith("[notification] ")) {
                posted.add(line);
            }
        }
        return posted;
    }
}
