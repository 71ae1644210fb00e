/*
 * Turns each incoming push message into a system notification; tapping it opens
 * PickupRequestsActivity. The text under the "message" key becomes the notification body, and
 * nothing else in the push is read.
 */
package net.raltavo.intellitrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the server's push about pickup requests and posts a notification that opens them.
 */
public class PushListenerService extends GcmListenerService {

    private static final String CHANNEL_ID = "requests";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Null if the push has no "message" key, in which case the notification has no body text.
        String message = data.getString("message");

        // The session may be gone by the time the notification is tapped, so the requests screen
        // restores it from "gcm-params".
        Intent intent = new Intent(this, PickupRequestsActivity.class);
        intent.putExtra("from-notification", true);
        // Needed because the activity is started from outside any activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras; recent Android versions require pending intents to declare FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // message.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.title_activity_pickup_requests), NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.title_activity_pickup_requests))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        // The id is 0 every time, so a new push replaces the previous notification instead of
        // adding another.
        nm.notify(0, notification);
    }
}
