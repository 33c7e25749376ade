/*
 * Checks NotificationUtils against Robolectric's notification manager. Creating channels must give
 * one channel per pairing of sound and vibration, each found by its id. showNotification must post
 * on the channel that its two boolean arguments pick, and each posted notification is read back by
 * the id passed in.
 */
package com.galletro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void createsOneChannelPerSoundAndVibrationPair() {
        NotificationUtils.createNotificationChannels(context);

        // Four channels: two sound settings times two vibration settings.
        assertEquals(4, manager.getNotificationChannels().size());
        NotificationChannel both = manager.getNotificationChannel("aodiheng-hasSound-hasVibration");
        assertTrue(both.shouldVibrate());
        // The sound is the raw resource that NotificationUtils names by number.
        assertEquals("alarm", context.getResources().getResourceEntryName(
                Integer.parseInt(both.getSound().getLastPathSegment())));
        // A channel without sound has no sound URI at all.
        NotificationChannel none = manager.getNotificationChannel("aodiheng-noSound-noVibration");
        assertNull(none.getSound());
        assertFalse(none.shouldVibrate());
        // A channel with sound but no vibration must not vibrate.
        assertFalse(manager.getNotificationChannel("aodiheng-hasSound-noVibration").shouldVibrate());
        NotificationChannel vibrateOnly = manager.getNotificationChannel("aodiheng-noSound-hasVibration");
        assertNull(vibrateOnly.getSound());
        assertTrue(vibrateOnly.shouldVibrate());
    }

    @Test
    public void postsOnTheChannelTheFlagsPick() {
        // The channels are created before anything is posted on them.
        NotificationUtils.createNotificationChannels(context);
        Intent intent = new Intent();

        NotificationUtils.showNotification(context, "Alarm", "SOS", intent, 1, true, true);
        NotificationUtils.showNotification(context, "Alarm", "SOS", intent, 2, false, false);
        // The last two flags are read as vibration and then sound: (false, true) lands on the
        // sound-only channel, and (true, false) on the vibration-only one.
        NotificationUtils.showNotification(context, "Alarm", "SOS", intent, 3, false, true);
        NotificationUtils.showNotification(context, "Alarm", "SOS", intent, 4, true, false);

        assertEquals("aodiheng-hasSound-hasVibration", posted(1).getChannelId());
        assertEquals("aodiheng-noSound-noVibration", posted(2).getChannelId());
        assertEquals("aodiheng-hasSound-noVibration", posted(3).getChannelId());
        assertEquals("aodiheng-noSound-hasVibration", posted(4).getChannelId());
        // The message argument becomes the notification's text extra; the title is not checked.
        assertEquals("SOS", posted(1).extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification posted(int id) {
        return Shadows.shadowOf(manager).getNotification(id);
    }
}
