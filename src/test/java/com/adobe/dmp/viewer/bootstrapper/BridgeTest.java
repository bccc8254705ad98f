/*
 * Drives the socket bridge from the viewer's side. Host.connect starts a market's server through
 * the page's startServerInstance, reads the port and token from the serverSetup URL, writes the
 * token and waits for the bridge to initialize. A request is an int code followed by UTF fields,
 * and a reply is an int code followed by UTF text; in each case here the reply code is the request
 * code plus 100. A fresh Host is built before each test, and closing it waits for the bridge to
 * drop.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The viewer's requests over the socket bridge, with the page's startServerInstance. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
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
    public void deviceIdAnswersTheAndroidId() throws Exception {
        // The ANDROID_ID is written into Robolectric's settings before connecting, so request 1
        // has a known value to answer with.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        host.connect("androidMarket", 0);
        host.request(1);
        assertEquals(101, host.readCode());
        assertEquals("device-42", host.in.readUTF());
    }

    @Test
    public void echoAnswersTheMessage() throws Exception {
        host.connect("amazonMarket", 0);
        host.request(0, "hello viewer");
        assertEquals(100, host.readCode());
        assertEquals("hello viewer", host.in.readUTF());
    }

    /**
     * Sends request 7 with its fields (an action, a property name and, for set, a value), then
     * parses the reply text as JSON whose value field the tests read.
     */
    private JSONObject property(String... fields) throws Exception {
        host.request(7, fields);
        assertEquals(107, host.readCode());
        return new JSONObject(host.in.readUTF());
    }

    @Test
    public void propertiesSetAndGetTheFullscreenModeAndTheWifiLock() throws Exception {
        // A null market ID still starts a server, unlike the unknown ID in PageTest, which throws.
        host.connect(null, 0);
        assertEquals("superfullscreen", property("set", "FULLSCREEN_MODE", "superfullscreen").getString("value"));
        // Masking with both bits checks only that superfullscreen set FLAG_FULLSCREEN and the
        // 0x80000000 bit, whatever other flags the window holds.
        int flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x80000000,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x80000000));
        // The mode below clears FLAG_FULLSCREEN and sets FLAG_FORCE_NOT_FULLSCREEN instead.
        property("set", "FULLSCREEN_MODE", "below");
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        assertEquals("below", property("get", "FULLSCREEN_MODE").getString("value"));

        WifiManager wifi = (WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE);
        // Setting WIFI_LOCK to true takes exactly one lock, as the shadow's active count shows,
        // and false releases it.
        assertEquals("true", property("set", "WIFI_LOCK", "true").getString("value"));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        property("set", "WIFI_LOCK", "false");
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // Once the lock is released, get answers with value missing or JSON null, not the string
        // false.
        assertTrue(property("get", "WIFI_LOCK").isNull("value"));
    }

    @Test
    public void sendToBackMovesTheTaskBack() throws Exception {
        host.connect("amazonMarket", 0);
        host.request(8);
        // No reply is read for request 8; the move happens through the main looper, so await keeps
        // running the looper until the shadow reports the task moved back.
        Host.await(() -> shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void aWrongTokenTearsTheBridgeDown() throws Exception {
        // A delta of 1 writes the token plus one, so connect does not wait for initialization; the
        // bridge closes the socket and stays uninitialized.
        host.connect("androidMarket", 1);
        assertTrue(host.closedByBridge());
        assertFalse(Host.controller().isBridgeInitialized());
    }

    @Test
    public void anUnknownRequestCodeTearsTheBridgeDown() throws Exception {
        host.connect("androidMarket", 0);
        // The bridge answers an unrecognised code by closing the connection rather than skipping
        // it.
        host.request(42);
        assertTrue(host.closedByBridge());
    }
}
