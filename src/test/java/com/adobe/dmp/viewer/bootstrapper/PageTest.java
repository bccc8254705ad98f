/*
 * Exercises the javaWebView interface that a hooked WebView exposes to its page. Host.page calls
 * each method by finding a declared method of that name, invoking it, then running the main
 * looper. Replies to the page arrive as URLs given to the page's own client; lastEvent takes the
 * newest, checks its scheme prefix and parses the rest as JSON holding an event object. setUp
 * shows a page before each test, so every test starts with one hooked WebView in an overlay on the
 * stage.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The javaWebView methods a hooked page calls, and what its client is sent. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.showPage();
    }

    /**
     * Only the newest URL is read, so call this right after the call whose reply it checks.
     */
    private JSONObject lastEvent(String scheme) throws Exception {
        String url = host.urls.get(host.urls.size() - 1);
        assertTrue(url.startsWith(scheme));
        return new JSONObject(url.substring(scheme.length())).getJSONObject("event");
    }

    @Test
    public void pageCallsChangeTheWindowAndTheWebView() throws Exception {
        host.page("setFullScreenMode", "superfullscreen");
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The background starts opaque white, so setTransparent's change to 0 can be seen.
        host.webView.setBackgroundColor(0xFFFFFFFF);
        host.page("setTransparent");
        assertEquals(0, shadowOf(host.webView).getBackgroundColor());
        // Host.page returns the method's result, here the WebView's own content height.
        assertEquals(host.webView.getContentHeight(), host.page("contentHeight"));

        // The snapshot request answers through the page's client with a snapshot_ready event.
        host.page("getPictureUpdated", "0");
        assertEquals("snapshot_ready", lastEvent("java://").getString("type"));
    }

    @Test
    public void anUnknownMarketStartsNoServer() {
        // The reflective call wraps the exception, so the loop unwraps to the root cause to check
        // its message.
        Throwable thrown = assertThrows(Throwable.class, () -> host.page("startServerInstance", "otherMarket"));
        while (thrown.getCause() != null) {
            thrown = thrown.getCause();
        }
        assertEquals("Unknown market ID", thrown.getMessage());
        // The failed start leaves no controller, since Host's constructor cleared any earlier one.
        assertNull(Host.controller());
    }

    @Test
    public void touchesAreForwardedAndLocalFilesOpenInTheBrowser() throws Exception {
        // A touch down at 12, 34 reaches the page as a touchstart event carrying those client
        // coordinates.
        shadowOf(host.webView).getOnTouchListener().onTouch(host.webView,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        JSONObject touch = lastEvent("java://");
        assertEquals("touchstart 12 34", touch.getString("type") + " " + touch.getInt("clientX") + " "
                + touch.getInt("clientY"));

        // A local: URL is consumed by the client (true) and becomes an ACTION_VIEW intent for
        // file: plus the same path.
        File file = File.createTempFile("issue", ".pdf");
        assertTrue(shadowOf(host.webView).getWebViewClient().shouldOverrideUrlLoading(host.webView,
                "local:" + file.getPath()));
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " file:" + file.getPath(), browser.getAction() + " " + browser.getData());
    }

    @Test
    public void thePageReachesOnlyAnnotatedMethodsAndNothingBelowApi17() throws Exception {
        // Each public method on the interface object must carry @JavascriptInterface.
        for (Method method : shadowOf(host.webView).getJavascriptInterface("javaWebView").getClass().getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
            }
        }
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at 16, a new showPage adds a WebView that gets no javaWebView interface;
        // finally restores the real value so later code sees it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            host.showPage();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(host.webView).getJavascriptInterface("javaWebView"));
    }

    @Test
    public void aPageWhoseClientIsNotFoundCanStillAskForASnapshot() throws Exception {
        // No client is set before this WebView joins the overlay, so there is no page client to
        // receive events, yet both calls must still complete.
        WebView noClient = new WebView(host.activity);
        ((RelativeLayout) host.webView.getParent()).addView(noClient);
        host.webView = noClient;
        host.page("getPictureUpdated", "0");
        host.page("setTransparent");
        assertEquals(0, shadowOf(noClient).getBackgroundColor());
    }
}
