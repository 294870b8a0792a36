/*
 * Posts and clears app notifications. showNotification registers a high-importance channel with
 * vibration and the default notification sound, then posts under one fixed id, so each call
 * replaces the previous notification. clearNotifications removes them.
 */
package com.ralnerix.smarthome.heater.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralnerix.smarthome.heater.activity.R;

public final class NotificationUtils {

    private NotificationUtils() {
        //only static methods
    }

    private static final String NOTIFICATION_CHANNEL_ID = "channel1";

    private static final int NOTIFICATION_ID = 100;

    /**
     * Does nothing when the title is null or empty or no context is given. The channel is created
     * on every call with the same id. A null text leaves out the content line, and a null intent
     * leaves the notification without a tap action. Auto-cancel removes the notification once it
     * is tapped.
     */
    public static void showNotification(
            final String title,
            final String text,
            final Intent intent,
            final Context context) {
        final var notificationManager = (context != null) ? (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE) : null;
        if (!TextUtils.isEmpty(title) && notificationManager != null) {

            // Every call shares request code 0, and FLAG_CANCEL_CURRENT cancels the earlier
            // pending intent, so a tap always delivers the newest intent.
            final PendingIntent pendingIntent = intent != null ?
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_CANCEL_CURRENT) : null;

            final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "all", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

            if (text == null) {
                notificationBuilder.setTicker(title).setWhen(0).setAutoCancel(true)
                        .setContentTitle(title).setSound(alarmSound);
            } else {
                notificationBuilder.setTicker(title).setWhen(0).setAutoCancel(true)
                        .setContentTitle(title).setContentText(text).setSound(alarmSound);
            }
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.main1));
            notificationBuilder.setSmallIcon(R.drawable.ic_app_logo);
            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Cancels every notification this app has posted, not only the one with the fixed id.
     */
    public static void clearNotifications(final Context context) {
        final NotificationManager notificationManager = (context != null) ? (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) : null;

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
