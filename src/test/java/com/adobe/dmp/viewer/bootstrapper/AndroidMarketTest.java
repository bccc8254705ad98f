/*
 * Checks the androidMarket billing requests over the bridge, with MarketBillingStandIn registered
 * under Robolectric as the service that binding the Market's billing intent reaches. setUp only
 * prepares the Host and that binding; each test connects by itself, so one test can make the
 * binding fail first. Replies are read in wire order: 102 for market status, 104 for the purchase
 * result, 105 for a purchase notification and 103 for the purchase list.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.MarketBillingStandIn;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The viewer's billing requests with the "androidMarket" market, the default one. */
@RunWith(RobolectricTestRunner.class)
public class AndroidMarketTest {
    /**
     * The action the billing service is bound with; the unbindable test blocks this same action.
     */
    private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
    private Host host;
    private MarketBillingStandIn market;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The Android host's part: the Market's billing service is there to bind.
        market = new MarketBillingStandIn(RuntimeEnvironment.getApplication());
        // Binding an intent with this action and the com.android.vending package now reaches
        // market.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Sends code 2 and returns the result string of the 102 reply.
     */
    private String marketStatus() throws Exception {
        host.request(2);
        assertEquals(102, host.readCode());
        return host.in.readUTF();
    }

    @Test
    public void marketStatusIsOk() throws Exception {
        host.connect("", 0);
        assertEquals("RESULT_OK", marketStatus());
    }

    @Test
    public void marketStatusIsServiceUnavailableWhenTheMarketCantBeBound() throws Exception {
        // Declared before connect, so this connection cannot bind and market status reports
        // RESULT_SERVICE_UNAVAILABLE.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
        host.connect("androidMarket", 0);
        assertEquals("RESULT_SERVICE_UNAVAILABLE", marketStatus());
    }

    @Test
    public void aPurchaseShowsTheBuyPageAndIsCanceled() throws Exception {
        host.connect("androidMarket", 0);
        host.request(4, "issue.1", "payload");
        assertEquals(104, host.readCode());
        // The two strings are the result and the requested item id.
        assertEquals("RESULT_USER_CANCELED issue.1", host.in.readUTF() + " " + host.in.readUTF());
        // The purchase starts the Market's buy page on the host activity even though the reply
        // reads canceled.
        assertEquals("com.android.vending.billing.BUY_PAGE",
                shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aCompletedPurchaseArrivesAndItsConfirmationIsStored() throws Exception {
        host.connect("androidMarket", 0);
        // Makes the next purchase complete, so a 105 notification follows the 104 reply.
        market.completeNextPurchase();
        host.request(4, "issue.2", "payload");
        assertEquals(104, host.readCode());
        assertEquals("RESULT_OK issue.2", host.in.readUTF() + " " + host.in.readUTF());
        assertEquals(105, host.readCode());
        String notifyId = host.in.readUTF();
        JSONObject purchases = new JSONObject(host.readSafeUTF());
        assertEquals("androidMarket", purchases.getString("broker"));
        assertTrue(purchases.getString("signature").length() > 0);
        JSONObject order = purchases.getJSONArray("data").getJSONObject(0);
        // The developer payload is the metadata sent with the purchase request, and the
        // notification id matches the one read above.
        assertEquals("issue.2 PURCHASED payload " + notifyId, order.getString("productId") + " "
                + order.getString("purchaseState") + " " + order.getString("developerPayload") + " "
                + order.getString("notificationId"));

        // Confirms with code 5; the confirmation reaches the market asynchronously, so the next
        // line waits until market has recorded it.
        host.request(5, notifyId);
        Host.await(() -> market.confirmedNotifyIds.contains(notifyId));
        SharedPreferences iap = host.activity.getSharedPreferences("IAP", Context.MODE_PRIVATE);
        // The confirmed order is stored in the IAP preferences under orders0, expected as "0+",
        // the order id and a space.
        assertEquals("0+" + order.getString("orderId") + " ", iap.getString("orders0", null));

        // The Market notifies the same order again: it is confirmed without reaching the bridge.
        host.activity.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .putExtra("notification_id", notifyId));
        Host.await(() -> market.confirmedNotifyIds.size() == 2);
        assertEquals(Arrays.asList(notifyId, notifyId), market.confirmedNotifyIds);
        // Reading 102 next shows that no 105 reply was sent for the repeated notification.
        assertEquals("RESULT_OK", marketStatus());
    }

    @Test
    public void thePurchaseListIsOkWithItsDataSignedDataAndSignature() throws Exception {
        host.connect("androidMarket", 0);
        host.request(3, "true");
        assertEquals(103, host.readCode());
        assertEquals("RESULT_OK", host.in.readUTF());
        JSONObject list = new JSONObject(host.readSafeUTF());
        assertEquals(0, list.getJSONArray("data").length());
        // signedData is itself JSON carrying a nonce, alongside a non-empty signature.
        assertTrue(new JSONObject(list.getString("signedData")).has("nonce"));
        assertTrue(list.getString("signature").length() > 0);
    }
}
