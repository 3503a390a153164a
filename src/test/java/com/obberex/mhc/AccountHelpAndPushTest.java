package com.obberex.mhc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help on the sign-in screens (info content, support, privacy and terms pages) and push notifications. */
public class AccountHelpAndPushTest extends PortalSession {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void infoIconShowsThePortalsHelpForEachSignInScreen() throws Exception {
        start(false);
        String screen = show("tap action_infoContent");
        assertTrue(screen, screen.contains("Sign in with the username and password you chose when you registered."));
        screen = show("tap infocontent_closeButton");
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
        assertTrue(screen, screen.contains("web page https://www.app-vendor.example/privacy.html")
                && !screen.contains("support.html"));
        screen = show("tap Close", "tap termsofuse_textView");
        assertTrue(screen, screen.contains("web page https://www.app-vendor.example/tos.html"));
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheMessageCenter() throws Exception {
        signIn("jdoe", "Walk2Health1");
        push(message(true, "Flu shots", "Clinics are open on Saturday."));
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Flu shots", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Clinics are open on Saturday.", n.extras.getString(Notification.EXTRA_TEXT));

        n.contentIntent.send();
        String screen = show();
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Notifications")
                && screen.contains("Welcome"));
    }

    @Test
    public void pushMessagesWithoutANotificationPartAreDroppedAndTheTitleDefaults() throws Exception {
        start(false);
        push(message(false, "Data only", "Not shown."));
        assertEquals(0, notifications().size());

        push(message(true, null, "Points were added."));
        assertEquals("Member Health", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void legacyPushBroadcastPostsTheUnreadCountNotification() throws Exception {
        signIn("jdoe", "Walk2Health1");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obberex.mhc")
                .putExtra("mesg", "You have a new message.").putExtra("unread_count", "2"));
        run("wait");
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("2 MHC Notification(s) Pending", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new message.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        posted.get(0).contentIntent.send();
        String screen = show();
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Notifications"));
    }

    /** An FCM message: with or without a notification part, data "title" and "mesg" when not null. */
    private Intent message(boolean notificationPart, String title, String mesg) {
        Bundle b = new Bundle();
        b.putString("google.message_id", "m" + System.nanoTime());
        if (notificationPart) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.body", "portal message");
        }
        if (title != null) {
            b.putString("title", title);
        }
        if (mesg != null) {
            b.putString("mesg", mesg);
        }
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(b);
    }

    /** Firebase hands the message to the app's messaging service while the app is open. */
    private void push(Intent message) throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).handleIntent(message);
        run("wait");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
