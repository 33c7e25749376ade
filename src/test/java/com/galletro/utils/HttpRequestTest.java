/*
 * Runs HttpRequest against the local test server under Robolectric and records, through one
 * listener, the method name and request id it hands back, the body, and the thread that delivered
 * them. The first test posts a sign-in from an Activity. The second points the request at a closed
 * port from the Application context.
 */
package com.galletro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.yw.aodiheng.TestServer;
import com.yw.views.LoadingDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * The recorder fills these slots: [0] holds the method and request id, [1] the body, and [2]
     * "main" or "other". Each test waits for [1] to become non-null.
     */
    private final String[] reply = new String[3];

    private HttpRequest.ResponseListener recorder() {
        return (method, reqId, body) -> {
            reply[0] = method + " " + reqId;
            reply[1] = body;
            // Compares loopers to tell whether the callback ran on the main thread.
            reply[2] = Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
        };
    }

    @Test
    public void postsItsParamsAndHandsTheReplyToTheMainThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpRequest request = new HttpRequest(activity, 7, "Signing in", "Login");
        Map<String, Object> params = new HashMap<>();
        params.put("loginName", "AB-101");
        params.put("password", "123456");
        params.put("loginType", 3);
        request.setResponseListener(recorder());
        request.execute(params);
        TestServer.waitFor(() -> reply[1] != null);

        assertEquals("Login 7", reply[0]);
        assertTrue(reply[1], reply[1].startsWith("{\"Code\":1,"));
        assertEquals("main", reply[2]);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof LoadingDialog);
        // The Activity's progress dialog is a LoadingDialog, and it is closed again once the reply
        // has arrived.
        assertFalse(progress.isShowing());
    }

    @Test
    public void anUnreachableServerGivesTheInternetError() throws Exception {
        int closedPort;
        // Binds any free port and closes it right away, so nothing is listening there when the
        // request is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The fetched server wins over AppConfig.apiUrl, which points at the live stand-in.
        PrefsManager.getInstance().putString("ServerPath", "http://127.0.0.1:" + closedPort + "/AppService.asmx");
        try {
            HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication(), 3, true, "GetUserInfo");
            request.setResponseListener(recorder());
            request.execute(new HashMap<String, Object>());
            TestServer.waitFor(() -> reply[1] != null);
        } finally {
            // Runs in finally, so the closed port is cleared from preferences even if the wait
            // fails, and later tests do not inherit it.
            PrefsManager.getInstance().putString("ServerPath", "");
        }

        assertEquals("GetUserInfo 3", reply[0]);
        // The failed connection still reaches the listener, with the same method and id, this body
        // and the main thread.
        assertEquals("waring_internet_error", reply[1]);
        assertEquals("main", reply[2]);
        // No progress dialog without an Activity.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
