package com.yw.aodiheng;

import com.galletro.utils.AppConfig;
import com.galletro.utils.PrefsManager;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.TrackerServer;

/**
 * The tracking-server stand-in for a test: {@code @Rule public TestServer server = new TestServer();}
 * starts a fresh one (demo fleet) before each test, points AppConfig's addresses at it and stops it
 * after. {@link #waitFor} runs the main looper until a reply has arrived.
 */
public class TestServer extends ExternalResource {

    private static final long TIMEOUT_MS = 10000;

    private TrackerServer server;

    @Override
    protected void before() throws Throwable {
        // PrefsManager keeps the preferences of the first test's application: start from this one's.
        Field prefs = PrefsManager.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        server = TrackerServer.start(0);
        AppConfig.serverListUrl = server.serverListUrl();
        AppConfig.apiUrl = server.apiUrl();
        AppConfig.shareUrl = server.shareUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The running stand-in, to read or change its state. */
    public TrackerServer get() {
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the condition");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
