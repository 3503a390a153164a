/*
 * Turns an incoming broadcast that carries a notification message into a system notification.
 * onReceive keeps the context and, only when the extras hold the NOTIFICATION key, passes the
 * message and unread count to sendNotification. That method builds the notification, makes a tap
 * launch LoginActivity with MenuItemListActivity as its parent on the back stack, creates the
 * channel on Android O and later, and posts it under a fixed id.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.obberex.bscmobilehealth.R;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "GcmBroadcastReceiver";
    /**
     * A fixed id means each new notification replaces the one already shown instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Set at the start of each onReceive and read by sendNotification, which must therefore run
     * only after it is set.
     */
    Context mContext;

    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(MenuItemListActivity.NOTIFICATION)) {
            // An absent unread count becomes an empty string rather than null.
            sendNotification(extras.getString(MenuItemListActivity.UNREAD_COUNT, ""), extras.getString(MenuItemListActivity.NOTIFICATION));
        }
    }
	
    // Put the message into a notification and post it.
    private void sendNotification(String unReadCount, String msg) {
    	Log.i(TAG, "Creating Notification for Client - UnreadCount:" + unReadCount + " Message:" + msg);
    	
    	// The title puts the count text first, e.g. 3 gives "3 MHC Notification(s) Pending"; an
    	// empty count leaves the title starting with a space.
    	NotificationCompat.Builder mBuilder =
        		    new NotificationCompat.Builder(mContext, "mhc_channel_id")
        		    .setSmallIcon(R.drawable.ic_stat_gcm)
        		    .setContentTitle(unReadCount+" MHC Notification(s) Pending")
        		    .setStyle(new NotificationCompat.BigTextStyle()
        		    .bigText(msg))
        		    .setContentText(msg);
    	
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent resultIntent = new Intent(mContext, LoginActivity.class);
        resultIntent.putExtra("from_notification", "yes");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MenuItemListActivity.class);
        
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0; Android 12 and later demand that mutability be declared, hence FLAG_IMMUTABLE.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one that already exists does nothing, and its
        // id must match the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("mhc_channel_id", "mhc_channel_name", NotificationManager.IMPORTANCE_DEFAULT));
        }
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
