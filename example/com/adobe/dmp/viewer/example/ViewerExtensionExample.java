/*
 * Runs the viewer extension the way its host runtime would, inside a Robolectric activity. It
 * loads the extension class reflectively and creates a Bootstrapper context and an Analytics
 * context. It then invokes each context's functions by name in a fixed order and prints every
 * result. Host actions are interleaved with the calls: after initWebViewListening it puts a page
 * on the stage, and after startVideo it launches and plays the activity that call started. Both
 * contexts are disposed before the extension.
 */
package com.adobe.dmp.viewer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host runtime's part, with Robolectric as the Android host: the host's activity and
 * stage, a page in a WebView, the extension loaded by name, its two contexts, and each function
 * called by the name getFunctions() gives. Prints what the host sees.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExtensionExample {
    /**
     * Settings JSON handed as one string argument to InitAnalyticsLibrary; every key and value is
     * sample data.
     */
    private static final String SETTINGS = "{\"account\":\"acct\",\"charSet\":\"UTF-8\",\"currencyCode\":\"USD\","
            + "\"trackingServer\":\"metrics.example.com\",\"channel\":\"ch\",\"movieID\":\"movie-7\","
            + "\"applicationVersion\":\"2.1\",\"segmentID\":\"seg\",\"codeBaseVersion\":\"cb\",\"viewerType\":\"vt\","
            + "\"isTrackingServiceEnabled\":true,\"isOptInDialogEnabled\":false,\"isSSLEnabled\":true,"
            + "\"isDebugTrackingEnabled\":false,\"trackClickMap\":false,\"trackLocal\":false}";

    private Activity activity;
    private FrameLayout stage;

    @Test
    public void run() throws Exception {
        // The stage becomes the first child of android.R.id.content, which is where
        // initWebViewListening looks for the FrameLayout it watches.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        stage = new FrameLayout(activity);
        activity.setContentView(stage);

        // Loaded by class name and built through its no-argument constructor, as a host would,
        // then initialized before any context is created.
        FREExtension extension = (FREExtension) Class.forName(
                "com.adobe.dmp.viewer.extensions.ViewerExtension").getDeclaredConstructor().newInstance();
        extension.initialize();

        // LinkedHashMap keeps insertion order, so the functions run in the order they are put:
        // initWebViewListening before the page appears, clearWebView after it, and startVideo
        // last.
        Map<String, FREObject[]> bootstrapperCalls = new LinkedHashMap<String, FREObject[]>();
        bootstrapperCalls.put("initWebViewListening", new FREObject[0]);
        bootstrapperCalls.put("getDeviceProperties", new FREObject[0]);
        // Passes the same URL that showPage loads, so clearWebView has a tracked WebView to
        // compare against.
        bootstrapperCalls.put("clearWebView", new FREObject[] { FREObject.newObject("http://example.com/index.html") });
        bootstrapperCalls.put("startVideo", new FREObject[] { FREObject.newObject("/sdcard/intro.mp4") });
        FREContext bootstrapper = callAll(extension, "Bootstrapper", bootstrapperCalls);

        Map<String, FREObject[]> analyticsCalls = new LinkedHashMap<String, FREObject[]>();
        analyticsCalls.put("InitAnalyticsLibrary", new FREObject[] { FREObject.newObject(SETTINGS) });
        analyticsCalls.put("TrackAnalyticsEvent", new FREObject[] {
                FREObject.newObject("{\"isContent\":true,\"pageName\":\"Cover\",\"eVar1\":\"Page View\"}") });
        FREContext analytics = callAll(extension, "Analytics", analyticsCalls);

        // Both contexts are disposed before the extension that created them.
        bootstrapper.dispose();
        analytics.dispose();
        extension.dispose();
    }

    /**
     * Creates a context of the given type and gives it the host activity and a listener that
     * prints status events. It then calls each named function with its arguments and prints the
     * result as a string, or null. Every key in calls must be a name that getFunctions() offers.
     */
    private FREContext callAll(FREExtension extension, String type, Map<String, FREObject[]> calls)
            throws Exception {
        FREContext context = extension.createContext(type);
        context.setHost(activity, (code, level) -> System.out.println("status event " + code + ": " + level));
        Map<String, FREFunction> functions = context.getFunctions();
        System.out.println(type + " context functions: " + functions.keySet());
        for (Map.Entry<String, FREObject[]> call : calls.entrySet()) {
            FREObject result = functions.get(call.getKey()).call(context, call.getValue());
            System.out.println(call.getKey() + " returned " + (result == null ? null : result.getAsString()));
            // Host actions follow specific calls: after initWebViewListening the page is shown, so
            // the listeners just installed see a WebView arrive; after startVideo the player it
            // started is run.
            if (call.getKey().equals("initWebViewListening")) {
                showPage();
            } else if (call.getKey().equals("startVideo")) {
                playStartedVideo();
            }
        }
        return context;
    }

    /** The host shows a page: an overlay on its stage holds a WebView with the host's own client. */
    private void showPage() {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; this client only prints
                // each URL that reaches it.
                System.out.println("page client got " + url);
                return false;
            }
        });
        RelativeLayout overlay = new RelativeLayout(activity);
        // The overlay must be on the stage before the WebView goes into it, so the stage listener
        // has already hooked the overlay when the WebView is added.
        stage.addView(overlay);
        overlay.addView(webView);
        webView.loadUrl("http://example.com/index.html");
    }

    /** Android opens the player the extension started; its media is prepared, plays and ends. */
    private void playStartedVideo() throws ClassNotFoundException {
        // Takes the intent the startVideo call started from the activity's shadow, then builds the
        // named activity class with that intent, running only onCreate.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // Relies on the player's layout: the first child of the content view is a container whose
        // first child is the VideoView.
        VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Reports a 30000 ms duration, so listeners that read it see a 30 second video.
        MediaPlayer media = new MediaPlayer() {
            @Override
            public int getDuration() {
                return 30000;
            }
        };
        // Fires the listeners the player registered on the VideoView: prepared first, then
        // completed, with a start in between.
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        video.start();
        shadowOf(video).getOnCompletionListener().onCompletion(media);
        // Runs whatever the callbacks posted to the main looper before run continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
