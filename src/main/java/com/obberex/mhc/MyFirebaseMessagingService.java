/*
 * Turns incoming push messages into a system notification that opens the login screen. Only
 * messages with a notification part are shown. The data part can override the title, which
 * otherwise falls back to the app name, and the body. Every message uses notification id 0, so
 * each new notification replaces the one before.
 */
package com.obberex.mhc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obberex.bscmobilehealth.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "MyFirebaseMessagingSvc";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.e(TAG,"RECEIVED NOTIFICATION!!!! " + message.getNotification() + " With Data >>> " + message.getData());

        // Data-only messages, with no notification part, are dropped here.
        if(message.getNotification() == null)
            return;

        Map<String, String> notificationData = message.getData();
        if(notificationData == null)
            return;


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"mhc_channel_id");
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // setFlags replaces the flag added just above, leaving CLEAR_TOP plus SINGLE_TOP, so an
        // existing login activity on top receives the intent instead of a new one being created.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Lets the login screen tell that it was opened from a notification.
        intent.putExtra("from_notification", "yes");

        PendingIntent contentIntent;
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so tapping
        // delivers the newest extras.
        contentIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = getResources().getString(R.string.app_name);
        // The title falls back to the app name. The body is "mesg" from the data, falling back to
        // the notification's own body.
        if(notificationData.containsKey("title"))
            title = notificationData.get("title").toString();

        String content = message.getNotification().getBody();
        if(notificationData.containsKey("mesg"))
            content = notificationData.get("mesg").toString();


        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);
        bigTextStyle.setBigContentTitle(title);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(getNotificationIcon());
        notificationBuilder.setColor(getResources().getColor(R.color.gray));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        // 0 is the default priority.
        notificationBuilder.setPriority(0);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setStyle(bigTextStyle);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // For API 26 onwards..need to have a channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with the same id on every message does not add duplicate
            // channels.
            NotificationChannel mChannel = new NotificationChannel(
                    "mhc_channel_id", "mhc_channel_name",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(0, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // API 21 and later use the badge drawable; older versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.app_badge_bsc : R.drawable.ic_launcher;
    }
}
