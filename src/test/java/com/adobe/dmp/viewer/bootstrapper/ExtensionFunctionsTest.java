/*
 * Calls the extension's functions by name, as the host does, on contexts from
 * ViewerExtension.createContext, with Host standing in for the activity and the stage. The context
 * type picks the function set: Bootstrapper, in any letter case, gives four functions, and any
 * other type gives the two analytics ones. Most tests first hook the stage and show a page through
 * Host.showPage, then check the function's effect on the WebView, on the wrapper's tracked
 * WebViews, or on the market controller. Results are FREObjects holding true or false, or null
 * when a required argument is missing.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.dmp.viewer.extensions.BootstrapperContext;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The extension functions, called by name as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionFunctionsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void createContextGivesABootstrapperInAnyCaseAndAnalyticsOtherwise() {
        // bOOTSTRAPPER in mixed case still gets the bootstrapper set, so the type is compared
        // without regard to case.
        assertEquals(new HashSet<String>(Arrays.asList("initWebViewListening", "getDeviceProperties",
                "clearWebView", "startVideo")), host.context("bOOTSTRAPPER").getFunctions().keySet());
        assertEquals(new HashSet<String>(Arrays.asList("InitAnalyticsLibrary", "TrackAnalyticsEvent")),
                host.context("Anything").getFunctions().keySet());
    }

    @Test
    public void getDevicePropertiesReturnsTheDeviceAsJson() throws Exception {
        // getDeviceProperties takes no arguments; OS_VERSION is compared with an int, so it must
        // be stored as a number, not as text.
        FREObject result = Host.call(host.context("Bootstrapper"), "getDeviceProperties");
        JSONObject device = new JSONObject(result.getAsString());
        assertEquals(Build.MODEL, device.getString("DEVICE_NAME"));
        assertEquals(Build.MANUFACTURER, device.getString("MANUFACTURER"));
        assertEquals(Build.VERSION.SDK_INT, device.get("OS_VERSION"));
    }

    @Test
    public void initWebViewListeningHooksEveryWebViewAddedToAnOverlay() throws Exception {
        // This call only checks the result; showPage then hooks the stage through its own context
        // and adds the WebView inside an overlay, after the hook is in place.
        assertEquals("true", Host.call(host.context("Bootstrapper"), "initWebViewListening").getAsString());
        host.showPage();
        // A hooked WebView gets the javaWebView interface, a wrapping client, DOM storage, and a
        // long-click listener that consumes the click.
        assertTrue(shadowOf(host.webView).getJavascriptInterface("javaWebView") != null);
        WebViewClient client = shadowOf(host.webView).getWebViewClient();
        assertEquals("WebViewClientWrapper", client.getClass().getSimpleName());
        assertTrue(host.webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(host.webView).getOnLongClickListener().onLongClick(host.webView));
        // the wrapper hands every URL on to the page's own client
        client.shouldOverrideUrlLoading(host.webView, "java://x");
        // The page's client records the URL decoded, so this list shows the wrapper passed it on
        // unchanged.
        assertEquals(Arrays.asList("java://x"), host.urls);
    }

    @Test
    public void initWebViewListeningFailsWithoutAStage() {
        // The bootstrapper is moved to an activity whose content is not the stage, and its
        // listener is null; with no stage to hook, the call answers false.
        Activity bare = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext bootstrapper = host.context("Bootstrapper");
        bootstrapper.setHost(bare, null);
        assertEquals("false", Host.call(bootstrapper, "initWebViewListening").getAsString());
    }

    @Test
    public void clearWebViewClearsTheMatchingWebViewAndNeedsAnArgument() {
        FREContext bootstrapper = host.showPage();
        // The WebView's URL is set so that clearWebView has something to match its argument
        // against.
        host.webView.loadUrl("http://example.com/folio/index.html");
        // A matching URL answers true, another URL answers false, and a call with no argument
        // returns null.
        assertEquals("true", Host.call(bootstrapper, "clearWebView",
                FREObject.newObject("http://example.com/folio/index.html")).getAsString());
        assertEquals("false", Host.call(bootstrapper, "clearWebView",
                FREObject.newObject("content://other")).getAsString());
        assertNull(Host.call(bootstrapper, "clearWebView"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clearWebViewPassesOverAWebViewThatWasCollected() throws Exception {
        FREContext bootstrapper = host.showPage();
        host.webView.loadUrl("http://example.com/folio/index.html");
        // getActivityWrapper and mWebViewSet are private, so reflection reaches the wrapper and
        // its set of weak references to hooked WebViews.
        Method getWrapper = BootstrapperContext.class.getDeclaredMethod("getActivityWrapper");
        getWrapper.setAccessible(true);
        Object wrapper = getWrapper.invoke(bootstrapper);
        Field tracked = ActivityWrapper.class.getDeclaredField("mWebViewSet");
        tracked.setAccessible(true);
        // what a WebView the garbage collector took leaves behind, ahead of the live one
        LinkedHashSet<WeakReference<WebView>> webViews = new LinkedHashSet<WeakReference<WebView>>();
        // The LinkedHashSet keeps insertion order, so the search meets the cleared reference
        // before the live WebView; the field is read as a HashSet, which a LinkedHashSet is, so it
        // can be swapped in.
        webViews.add(new WeakReference<WebView>(null));
        webViews.addAll((HashSet<WeakReference<WebView>>) tracked.get(wrapper));
        tracked.set(wrapper, webViews);
        // The answer true shows that the null referent was passed over instead of ending the
        // search or throwing.
        assertEquals("true", Host.call(bootstrapper, "clearWebView",
                FREObject.newObject("http://example.com/folio/index.html")).getAsString());
    }

    @Test
    public void disposingABootstrapperClearsTheMarketsActivity() throws Exception {
        FREContext bootstrapper = host.showPage();
        // Connecting starts the market, which records the activity on the controller.
        host.connect("amazonMarket", 0);
        assertEquals(host.activity, Host.controller().mActivity);
        // Disposing the bootstrapper context clears that activity reference.
        bootstrapper.dispose();
        assertNull(Host.controller().mActivity);
    }
}
