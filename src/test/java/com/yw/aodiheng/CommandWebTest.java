/*
 * Checks under Robolectric that CommandWeb loads the page from its "url" extra into its web view
 * with JavaScript on, hides the progress bar once the page finishes, keeps followed links inside
 * the view and grants the page's location prompt.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CommandWebTest {

    @Test
    public void loadsTheGivenPageAndOpensItsLinksInside() {
        String page = "http://tracker.example/command/page.html";
        String link = "http://tracker.example/command/next.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommandWeb.class).putExtra("url", page);
        // setup() takes the activity through create, start and resume, so the first load and the
        // client wiring are done before any assertion.
        CommandWeb activity = Robolectric.buildActivity(CommandWeb.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web);
        ShadowWebView shadow = Shadows.shadowOf(web);

        assertEquals(page, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb).getVisibility());
        // The shadowed WebView never finishes a page by itself, so the test calls the client's
        // callback directly; the bar must go from VISIBLE to GONE.
        shadow.getWebViewClient().onPageFinished(web, page);
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());

        // A true return means the client handled the link itself, and the next assertion shows it
        // loaded the link into this same view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadow.getLastLoadedUrl());

        // The page's map may use the phone's position.
        boolean[] allowed = new boolean[1];
        // The callback stores the allow flag it receives; the one-element array lets the lambda
        // write it.
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://tracker.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }
}
