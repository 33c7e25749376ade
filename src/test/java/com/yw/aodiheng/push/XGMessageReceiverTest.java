/*
 * Calls App.registerPush and checks that the token carried by the last broadcast the app sent is
 * stored as the push id.
 */
package com.yw.aodiheng.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.galletro.utils.PrefsManager;
import com.yw.aodiheng.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XGMessageReceiverTest {

    @Test
    public void keepsTheRegisteredTokenAsThePushId() {
        App app = App.getInstance();
        // A fresh application has no push id stored yet.
        assertEquals("", PrefsManager.getInstance().getPushId());

        app.registerPush();
        // Registration completes through the main looper, so it is idled before the broadcasts are
        // read.
        ShadowLooper.idleMainLooper();

        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The token is read from the last broadcast sent.
        String token = sent.get(sent.size() - 1).getStringExtra("token");
        assertFalse(token.isEmpty());
        assertEquals(token, PrefsManager.getInstance().getPushId());
    }
}
