/*
 * Posts notifications that use a bundled alarm sound and vibration as chosen per call. On Android
 * 8.0 and up, createNotificationChannels registers four high-importance channels, one per
 * sound/vibration pair, and showNotification picks the one matching its two flags; the channel
 * must exist before posting or the system drops the notification. Below 8.0 no channels exist, and
 * showNotification sets sound and vibration on the notification itself through NotificationCompat.
 */
package com.galletro.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.yw.aodiheng.R;

public class NotificationUtils {
    // one channel per sound/vibration combination
    public static void createNotificationChannels(Context context) {
        // Channels exist only from API 26; earlier versions get nothing here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel;
        // Builds a URI to the raw alarm resource by its numeric id in this package; both sounding
        // channels share it.
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);

        // sound and vibration
        channel = new NotificationChannel("aodiheng-hasSound-hasVibration",
                "aodiheng-hasSound-hasVibration", android.app.NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel.enableVibration(true);
        // Pattern values alternate off and on in milliseconds: wait 100, vibrate 200, pause 300.
        channel.setVibrationPattern(new long[]{100, 200, 300});
        // Once a channel exists on a device, recreating it with the same id does not change its
        // sound or vibration, so edits here reach only new installs or new ids.
        manager.createNotificationChannel(channel);

        // no sound and no vibration
        channel = new NotificationChannel("aodiheng-noSound-noVibration",
                "aodiheng-noSound-noVibration", android.app.NotificationManager.IMPORTANCE_HIGH);

        // A null sound silences the channel even at high importance.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);

        // sound but no vibration
        channel = new NotificationChannel("aodiheng-hasSound-noVibration",
                "aodiheng-hasSound-noVibration", android.app.NotificationManager.IMPORTANCE_HIGH);

        channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);

        // no sound but vibration
        channel = new NotificationChannel("aodiheng-noSound-hasVibration",
                "aodiheng-noSound-hasVibration", android.app.NotificationManager.IMPORTANCE_HIGH);

        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300});
        manager.createNotificationChannel(channel);
    }

    public static void showNotification(Context context, String title, String text, Intent intent,
                                        int notificationId, boolean shouldVibrate,
                                        boolean shouldSound) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes intents equal under Intent.filterEquals
        // share one PendingIntent whose extras this call replaces, so earlier notifications still
        // showing open with the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.pic_logo);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The four branches cover every flag pair, e.g. shouldVibrate false and shouldSound
            // true picks the sound-only channel.
            String channelId = "aodiheng-hasSound-hasVibration";
            if (shouldVibrate && shouldSound) {
                channelId = "aodiheng-hasSound-hasVibration";
            } else if (!shouldVibrate && !shouldSound) {
                channelId = "aodiheng-noSound-noVibration";
            } else if (!shouldVibrate && shouldSound) {
                channelId = "aodiheng-hasSound-noVibration";
            } else if (shouldVibrate && !shouldSound) {
                channelId = "aodiheng-noSound-hasVibration";
            }

            Notification.Builder builder = new Notification.Builder(context)
                    .setChannelId(channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.pic_logo)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            notification = builder.build();

            // On 8.0 and up the channel's settings govern sound and vibration, so these fields do
            // not change what the user hears or feels.
            if (shouldVibrate) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            if (shouldSound) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
            }
        } else {
            // No channel id is set on this path, which runs only below 8.0.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.pic_logo)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(largeIcon)
                    .setAutoCancel(true);

            if (shouldVibrate) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (shouldSound) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
            }
            notification = builder.build();

        }
        // Posting again with the same notificationId replaces the notification already showing
        // under it.
        notificationManager.notify(notificationId, notification);
    }
}
