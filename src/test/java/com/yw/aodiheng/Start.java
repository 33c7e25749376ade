package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app from its launcher activity against the tracking-server stand-in: the splash, the
 * login type, the user login with the demo account and the home screen it opens. Each screen is
 * written as a PNG under target/screens/ and its visible text is printed. Not a test (surefire
 * skips the name); run it with
 * {@code mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Counts saved screens, so the PNG names sort in the order they were taken (01-, 02-, ...).
     */
    private int shot;

    @Test
    public void run() throws Exception {
        System.out.println("Stand-in at " + server.get().url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launch);
        // Moves the main looper's clock on 1.5 s, so work the splash posted with a delay runs
        // before its next screen is read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Activity mode = open(next(splash));

        mode.findViewById(R.id.btn_user_login).performClick();
        Activity login = open(next(mode));
        ((EditText) login.findViewById(R.id.et_server)).setText(server.get().url());
        ((EditText) login.findViewById(R.id.et_login_name)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("demo123");
        save(login, "login filled in");
        login.findViewById(R.id.btn_login).performClick();
        // The sign-in answer comes back over HTTP, so this polls until Login has started a screen.
        // peek leaves that intent in place for next() to take.
        TestServer.waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Activity home = open(next(login));

        // The account has no device on the map yet, so its tree is open: show the first device.
        ListView tree = (ListView) home.findViewById(R.id.lv);
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            // This relies on the tree's rows matching App.getUserDevices() index for index. Rows
            // of type 0 are passed over.
            if (App.getUserDevices().get(i).type != 0) {
                // getChildAt(i) is the i-th visible child, so it is row i only while the list is
                // scrolled to its top.
                tree.performItemClick(tree.getChildAt(i), i, i);
                break;
            }
        }
        home.findViewById(R.id.btn_left).performClick();
        settle();
        save(home, "a device picked from the tree");
    }

    /**
     * Takes the intent the activity started last, which removes it. The run fails when the
     * activity started none.
     */
    private static Intent next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        }
        return intent;
    }

    /** Opens the intent's activity, lets its first replies arrive and saves it. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen;
        try {
            // The intent names its class only by name. It is loaded here so Robolectric can build
            // that activity with this intent.
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() runs create, start, resume and visible, so the screen is laid out before it is
        // drawn.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        save(activity, null);
        return activity;
    }

    /** Lets the stand-in's replies arrive and the screen draw them (a second and a half). */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Writes the screen as target/screens/NN-Name.png and prints its visible text. */
    private void save(Activity activity, String note) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap throws when the width or height is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Views that animate while drawn (the drawer sliding shut) catch up with the clock in a
        // first frame; the second is the one saved.
        root.draw(new Canvas(bitmap));
        ShadowLooper.idleMainLooper();
        // Clears the first frame, so none of it shows through transparent parts of the second.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored: a folder left by an earlier run is fine.
        dir.mkdirs();
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + file + (note == null ? "" : " (" + note + ")"));
        System.out.print(text);
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when this view or any parent is not visible, so hidden branches are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText();
            // Password fields print their transformed text, as the screen shows it.
            if (textView.getTransformationMethod() != null) {
                shown = textView.getTransformationMethod().getTransformation(shown, textView);
            }
            // An empty edit text prints its hint in brackets, or nothing when it has no hint.
            if (TextUtils.isEmpty(shown) && textView instanceof EditText) {
                shown = textView.getHint() == null ? "" : "[" + textView.getHint() + "]";
            }
            if (!TextUtils.isEmpty(shown)) {
                // Lines after the first keep the same three-space indent.
                text.append("   ").append(shown.toString().replace("\n", "\n   ")).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
