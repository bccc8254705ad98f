/*
 * Checks the rules the bridge rests on without a socket: requests decoded by RequestFactory from
 * bytes written in order, a purchase list reply split by safeWriteUTF, confirmed Android orders
 * kept by StorageController in SharedPreferences chunks, and the window flags FullscreenProperty
 * sets. The wire helper writes Integer fields with writeInt and every other field as a String with
 * writeUTF, the encoding RequestFactory reads. The parts helper writes a reply and reads it back
 * field by field, checking that the joined parts equal the JSON.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestFactory;
import com.adobe.dmp.viewer.bootstrapper.bridge.environment.FullscreenProperty;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestProductsInfo;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestProperty;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestPurchaseList;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponsePurchaseList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wire format, the stored orders and the full screen modes that the bridge rests on. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {

    /**
     * Any field that is neither Integer nor String throws ClassCastException at the cast.
     */
    private static DataInputStream wire(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else {
                out.writeUTF((String) field);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void requestsAreReadInTheWritersOrder() throws Exception {
        // Seven requests back to back: 3 "TRUE", 3 "yes", 6 with three ids, 6 with none, 7 get, 7
        // set and the unknown code 99; each read must take exactly its own fields or every later
        // one is misread.
        DataInputStream in = wire(3, "TRUE", 3, "yes", 6, 3, "a", "b", "a", 6, 0,
                7, "get", "WIFI_LOCK", 7, "set", "FULLSCREEN_MODE", "below", 99);
        assertTrue(((RequestPurchaseList) RequestFactory.createFromDataStream(in)).mIsComplete);
        assertFalse(((RequestPurchaseList) RequestFactory.createFromDataStream(in)).mIsComplete);
        assertEquals(2, ((RequestProductsInfo) RequestFactory.createFromDataStream(in)).mItemIds.size());
        assertTrue(((RequestProductsInfo) RequestFactory.createFromDataStream(in)).mItemIds.isEmpty());
        RequestProperty get = (RequestProperty) RequestFactory.createFromDataStream(in);
        // A get reads no value, so the next request starts right after the name.
        assertNull(get.mValue);
        RequestProperty set = (RequestProperty) RequestFactory.createFromDataStream(in);
        assertEquals("set FULLSCREEN_MODE below", set.mOperation + " " + set.mName + " " + set.mValue);
        // Code 99 is beyond the known types and yields null.
        assertNull(RequestFactory.createFromDataStream(in));
    }

    private static int parts(String data) throws Exception {
        ResponsePurchaseList response = new ResponsePurchaseList();
        response.mResponseCode = "RESULT_OK";
        // The data is wrapped as {"d": data}, so the JSON is 8 characters longer than the data;
        // null data sends the empty string.
        response.mPurchaseData = data == null ? null : new JSONObject().put("d", data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        response.writeToStream(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(103, in.readInt());
        assertEquals("RESULT_OK", in.readUTF());
        // safeWriteUTF's layout: a part count, then that many writeUTF strings.
        int parts = in.readInt();
        StringBuilder whole = new StringBuilder();
        for (int i = 0; i < parts; i++) {
            whole.append(in.readUTF());
        }
        assertEquals(response.mPurchaseData == null ? "" : response.mPurchaseData.toString(), whole.toString());
        return parts;
    }

    @Test
    public void safeWriteUTFSplitsIntoPartsOfTenThousand() throws Exception {
        // Null data still writes one part, the empty string.
        assertEquals(1, parts(null));
        // 19992 x's make JSON of exactly 20000 characters, two full parts; one more character
        // needs a third.
        char[] exact = new char[20000 - "{\"d\":\"\"}".length()];
        Arrays.fill(exact, 'x');
        assertEquals(2, parts(new String(exact)));
        assertEquals(3, parts(new String(exact) + "y"));
    }

    @Test
    public void confirmedOrdersAreStoredInChunksAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        StorageController storage = new StorageController(context);
        storage.loadAndroidOrders();
        for (int i = 0; i < 120; i++) {
            // 120 orders, even ones under id n0 and odd ones under n1, all with second argument 0.
            storage.addPendingAndroidOrder("order+" + i, 0, "n" + (i % 2));
        }
        // Stored under n2, which is never confirmed.
        storage.addPendingAndroidOrder("pending", 0, "n2");
        // The unknown id confirms nothing and raises no error; the 120 confirmed orders fill 3
        // chunks by the ordersCount key.
        storage.confirmAndroidOrders(new String[] { "n0", "n1", "unknown" });
        assertEquals(3, context.getSharedPreferences("IAP", Context.MODE_PRIVATE).getInt("ordersCount", 0));

        StorageController reloaded = new StorageController(context);
        // A new instance reads the orders back from preferences; order+119, whose id contains a
        // plus sign, is found only with 0, and the pending order is not confirmed.
        reloaded.loadAndroidOrders();
        assertTrue(reloaded.isAlreadyConfirmed("order+119", 0));
        assertFalse(reloaded.isAlreadyConfirmed("order+119", 1));
        assertFalse(reloaded.isAlreadyConfirmed("pending", 0));
    }

    @Test
    public void overlayModeKeepsOnlyTheFullscreenFlagAndUnknownModesChangeNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FullscreenProperty fullscreen = new FullscreenProperty(activity);
        fullscreen.set(FullscreenProperty.FULLSCREEN_NOSOFTKEYS);
        // After no-soft-keys then overlay, only FLAG_FULLSCREEN is left of the three flags masked
        // below.
        fullscreen.set(FullscreenProperty.FULLSCREEN_SOFTKEYS_OVERLAY);
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x80000000
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        // An unknown mode returns true, leaves the flags as they were and is still reported by
        // get.
        assertTrue(fullscreen.set("sideways"));
        assertEquals(flags, activity.getWindow().getAttributes().flags);
        assertEquals("sideways", fullscreen.get());
    }
}
