/*
 * Drives the Analytics context the way the host does, calling its functions by name with FREObject
 * arguments, and checks the hits the shared measurement tracker queues offline. setUp builds an
 * activity, creates the context and records how many hits already exist; newHits then returns only
 * the hits added since its last call, so each test looks at its own. Each test calls init first,
 * which yields one lifecycle hit that most tests discard with newHits before tracking.
 */
package com.adobe.dmp.viewer.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.dmp.viewer.extensions.ViewerExtension;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Analytics context's functions, called by name as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Settings for InitAnalyticsLibrary; the tests expect the account, the tracking server with an
     * https prefix, movieID as the channel, and applicationVersion, segmentID, codeBaseVersion and
     * viewerType copied into eVars and props of tracked hits.
     */
    private static final String SETTINGS = "{\"account\":\"acct\",\"charSet\":\"UTF-8\",\"currencyCode\":\"USD\","
            + "\"trackingServer\":\"metrics.example.com\",\"channel\":\"ch\",\"movieID\":\"movie-7\","
            + "\"applicationVersion\":\"2.1\",\"segmentID\":\"seg\",\"codeBaseVersion\":\"cb\",\"viewerType\":\"vt\","
            + "\"isTrackingServiceEnabled\":true,\"isOptInDialogEnabled\":false,\"isSSLEnabled\":true,"
            + "\"isDebugTrackingEnabled\":true,\"trackClickMap\":false,\"trackLocal\":false}";
    private Activity activity;
    private FREContext analytics;
    /**
     * Count of tracker hits already looked at; newHits returns the list from this index on.
     */
    private int seen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new context per test; setHost ties it to the built activity before any function is
        // called.
        analytics = new ViewerExtension().createContext("Analytics");
        analytics.setHost(activity, null);
        // The tracker is one per process: look only at the hits of this test.
        seen = ADMS_Measurement.sharedInstance(activity).getOfflineHits().size();
    }

    /**
     * Looks the function up by name in the context's function map and calls it with the context
     * and the arguments as an array.
     */
    private FREObject call(String function, FREObject... args) {
        return analytics.getFunctions().get(function).call(analytics, args);
    }

    /**
     * InitAnalyticsLibrary returns null on success; the settings go in as one string object.
     */
    private void init() {
        assertNull(call("InitAnalyticsLibrary", FREObject.newObject(SETTINGS)));
    }

    /** The hits tracked since the last look. */
    private List<Map<String, String>> newHits() {
        List<Map<String, String>> hits = ADMS_Measurement.sharedInstance().getOfflineHits();
        // The hits from index seen to the end: with 5 hits and seen 3 this is hits 3 and 4, and
        // seen then becomes 5.
        List<Map<String, String>> fresh = hits.subList(seen, hits.size());
        seen = hits.size();
        return fresh;
    }

    /**
     * The event JSON goes first, then each number as its own argument, so track(json, 40, 0)
     * passes three objects; returns the last new hit, or null when the call tracked nothing.
     */
    private Map<String, String> track(String event, double... video) {
        FREObject[] args = new FREObject[1 + video.length];
        args[0] = FREObject.newObject(event);
        for (int i = 0; i < video.length; i++) {
            args[i + 1] = FREObject.newObject(video[i]);
        }
        call("TrackAnalyticsEvent", args);
        List<Map<String, String>> hits = newHits();
        return hits.isEmpty() ? null : hits.get(hits.size() - 1);
    }

    @Test
    public void initStartsASessionCountingLaunchesAndCrashes() {
        init();
        List<Map<String, String>> hits = newHits();
        assertEquals(1, hits.size());
        Map<String, String> lifecycle = hits.get(0);
        // The first launch: one launch counted and flagged as an install, with no crash.
        assertEquals("acct https://metrics.example.com movie-7 Lifecycle 1 InstallEvent", lifecycle.get("account") + " "
                + lifecycle.get("trackingServer") + " " + lifecycle.get("channel") + " " + lifecycle.get("linkName") + " "
                + lifecycle.get("c.a.Launches") + " " + lifecycle.get("c.a.InstallEvent"));
        assertFalse(lifecycle.containsKey("c.a.CrashEvent"));

        // Dispose closes the session, so the next init counts launch 2 as a clean one with neither
        // install nor crash.
        analytics.dispose();
        init();
        lifecycle = newHits().get(0);
        assertEquals("2", lifecycle.get("c.a.Launches"));
        assertFalse(lifecycle.containsKey("c.a.InstallEvent") || lifecycle.containsKey("c.a.CrashEvent"));

        // started again without a stop: the last session did not close cleanly
        init();
        lifecycle = newHits().get(0);
        // The third launch follows an init with no dispose between, so it is marked as a crash.
        assertEquals("3 CrashEvent", lifecycle.get("c.a.Launches") + " " + lifecycle.get("c.a.CrashEvent"));
    }

    @Test
    public void settingsThatAreNotJsonStartNothing() {
        init();
        newHits();
        // Settings that are not JSON return null like a success but start no session; the earlier
        // init and newHits leave nothing new to compare against.
        assertNull(call("InitAnalyticsLibrary", FREObject.newObject("account=acct")));
        assertTrue(newHits().isEmpty());
    }

    @Test
    public void disposeEndsTheSession() {
        init();
        analytics.dispose();
        SharedPreferences prefs = activity.getSharedPreferences("ADMS", Context.MODE_PRIVATE);
        // The defaults are the opposite of the expected values, so a missing key fails the test
        // rather than passing by default.
        assertTrue(prefs.getBoolean("ADMS_SuccessfulClose", false));
        assertFalse(prefs.getBoolean(activity.getPackageName() + "open", true));
    }

    @Test
    public void contentIsAPageViewAndOtherEventsACustomLink() {
        init();
        newHits();
        // isContent makes a page view: pageName, events and eVar1 are kept, eVar5 is also copied
        // into prop5, and the given eVar2 is replaced by applicationVersion 2.1.
        Map<String, String> page = track("{\"isContent\":true,\"pageName\":\"Cover\",\"events\":\"event3\","
                + "\"eVar1\":\"Page View\",\"eVar5\":\"folio\",\"eVar2\":\"not kept\"}");
        assertEquals("Cover event3 Page View folio folio", page.get("pageName") + " " + page.get("events") + " "
                + page.get("eVar1") + " " + page.get("eVar5") + " " + page.get("prop5"));
        // segmentID, codeBaseVersion and viewerType from the settings arrive in eVar18, eVar30 and
        // eVar33.
        assertEquals("2.1 2.1 seg cb vt", page.get("eVar2") + " " + page.get("prop2") + " " + page.get("eVar18")
                + " " + page.get("eVar30") + " " + page.get("eVar33"));
        assertFalse(page.containsKey("linkType"));

        // Without isContent the event is a custom link of type o named by pageName; eVar5 is
        // absent since none was given, while eVar2 is still the application version.
        Map<String, String> link = track("{\"pageName\":\"Share\",\"eVar1\":\"Shared\"}");
        assertEquals("o Share Shared null 2.1", link.get("linkType") + " " + link.get("linkName") + " "
                + link.get("eVar1") + " " + link.get("eVar5") + " " + link.get("eVar2"));
    }

    @Test
    public void videoStartedThenStoppedGiveTheMediaHits() {
        init();
        newHits();
        // Video Started with numbers 40 and 0 takes the file name from eVar26 into eVar8 and prop8
        // and sends event38.
        Map<String, String> view = track("{\"eVar1\":\"Video Started\",\"eVar26\":\"intro.mp4\"}", 40, 0);
        assertEquals("intro.mp4 intro.mp4 event38", view.get("eVar8") + " " + view.get("prop8") + " " + view.get("events"));

        // Called directly rather than through track, which keeps only the last hit, because
        // stopping yields two hits.
        call("TrackAnalyticsEvent", FREObject.newObject("{\"eVar1\":\"Video Stopped\",\"eVar26\":\"intro.mp4\"}"),
                FREObject.newObject(40), FREObject.newObject(40));
        List<Map<String, String>> hits = newHits();
        assertEquals(2, hits.size());
        // With both numbers 40 the first hit carries event37=40.0 and the 25, 50 and 75
        // milestones; the second sends event39 for the same file.
        assertEquals("event37=40.0 25,50,75", hits.get(0).get("events") + " " + hits.get(0).get("c.a.media.milestones"));
        assertEquals("event39 intro.mp4", hits.get(1).get("events") + " " + hits.get(1).get("eVar8"));
    }

    @Test
    public void anEventWithoutEVar1IsStillTracked() {
        init();
        newHits();
        // An event with no eVar1 still gives a page view named Cover.
        assertEquals("Cover", track("{\"isContent\":true,\"pageName\":\"Cover\"}").get("pageName"));
    }
}
