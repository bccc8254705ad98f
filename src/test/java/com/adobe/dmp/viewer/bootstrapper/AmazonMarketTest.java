/*
 * Talks to the bootstrapper over the bridge as the viewer would, through a Host connected with the
 * amazonMarket market, writing request codes and reading the replies' codes, strings and split
 * JSON. PurchasingManager is steered from the tests: letNextPurchaseSucceed, sell and revoke
 * decide what purchases and products the store reports. The replies seen are 102 for market
 * status, 103 for the purchase list, 104 for a purchase result, 105 for new purchases and 106 for
 * products info, each followed by result strings and, where present, JSON read with readSafeUTF.
 * Each test gets a fresh connection in setUp and closes it in tearDown.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The viewer's billing requests with the "amazonMarket" market. */
@RunWith(RobolectricTestRunner.class)
public class AmazonMarketTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.connect("amazonMarket", 0);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Buys a SKU the store lets through; it arrives as new purchases. */
    private JSONObject buy(String sku) throws Exception {
        // Without this the store cancels the purchase, as the canceled-purchase test shows.
        PurchasingManager.letNextPurchaseSucceed();
        host.request(4, sku, "");
        // A purchase let through is answered by 105 rather than 104, then the id "0" and the
        // purchases JSON; "0" is the id the offset test later sends with code 5.
        assertEquals(105, host.readCode());
        assertEquals("0", host.in.readUTF());
        return new JSONObject(host.readSafeUTF());
    }

    /** The purchase list's entries, by SKU to state. */
    private Map<String, String> purchaseList(String fromBeginning) throws Exception {
        // The string becomes the list's complete flag: in the tests "true" lists every purchase
        // and "false" lists only those after the confirmed point.
        host.request(3, fromBeginning);
        assertEquals(103, host.readCode());
        assertEquals("RESULT_OK", host.in.readUTF());
        JSONObject list = new JSONObject(host.readSafeUTF());
        assertEquals("amazonMarket", list.getString("broker"));
        assertEquals("storeUser", list.getString("userID"));
        // Keyed by SKU, so a SKU listed twice keeps its last state.
        Map<String, String> entries = new HashMap<String, String>();
        JSONArray data = list.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            entries.put(data.getJSONObject(i).getString("sku"), data.getJSONObject(i).getString("purchaseState"));
        }
        return entries;
    }

    @Test
    public void marketStatusIsOk() throws Exception {
        host.request(2);
        assertEquals(102, host.readCode());
        assertEquals("RESULT_OK", host.in.readUTF());
    }

    @Test
    public void productsInfoAsksInBatchesAndMarksUnsoldSkusInvalid() throws Exception {
        PurchasingManager.sell(new Item("sku.sold", Item.ItemType.SUBSCRIPTION, "$1", "Monthly", null, null));
        // Written by hand: code 6, a count of 250, then 250 SKUs of which only the first is sold.
        host.out.writeInt(6);
        host.out.writeInt(250);
        host.out.writeUTF("sku.sold");
        for (int i = 1; i < 250; i++) {
            host.out.writeUTF("com.example.folio.issue.not.sold.in.this.store." + i);
        }
        host.out.flush();
        assertEquals(106, host.readCode());
        assertEquals("RESULT_OK", host.in.readUTF());
        String json = host.readSafeUTF();
        // Over 10000 characters, so the JSON arrives in more than one part.
        assertTrue(json.length() > 10000);
        JSONArray items = new JSONArray(json);
        assertEquals(250, items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("sku").equals("sku.sold")) {
                // The sold SKU keeps its store type, price and title and has no description; every
                // other SKU is marked Invalid.
                assertEquals("SUBSCRIPTION $1 Monthly", item.getString("itemType") + " "
                        + item.getString("price") + " " + item.getString("title"));
                assertFalse(item.has("description"));
            } else {
                assertEquals("Invalid", item.getString("itemType"));
            }
        }
    }

    @Test
    public void aPurchaseIsCanceledUnlessTheStoreLetsItSucceed() throws Exception {
        // No letNextPurchaseSucceed here, so the store cancels and 104 carries
        // RESULT_USER_CANCELED and the SKU.
        host.request(4, "sku.a", "payload");
        assertEquals(104, host.readCode());
        assertEquals("RESULT_USER_CANCELED", host.in.readUTF());
        assertEquals("sku.a", host.in.readUTF());

        JSONObject purchase = buy("sku.b");
        assertEquals("storeUser", purchase.getString("userID"));
        JSONObject receipt = purchase.getJSONArray("data").getJSONObject(0);
        assertEquals("sku.b PURCHASED", receipt.getString("sku") + " " + receipt.getString("purchaseState"));
        assertTrue(receipt.getString("token").length() > 0);
    }

    @Test
    public void thePurchaseListWalksEveryPageOnceAtATime() throws Exception {
        buy("list.1");
        buy("list.2");
        buy("list.3");
        // A revoked SKU shows in the list as CANCELED.
        PurchasingManager.revoke("list.revoked");
        // A first list request whose reply is never read on its own; purchaseList then sends a
        // second one while it is under way.
        host.request(3, "true");
        Map<String, String> list = purchaseList("true");
        assertEquals("PURCHASED PURCHASED PURCHASED CANCELED", list.get("list.1") + " " + list.get("list.2")
                + " " + list.get("list.3") + " " + list.get("list.revoked"));
        // the second request, made while the first was under way, was not started
        host.request(2);
        // The next code after the one list reply is 102, so no second 103 reply was queued.
        assertEquals(102, host.readCode());
    }

    @Test
    public void confirmNotificationStoresTheOffsetALaterListStartsFrom() throws Exception {
        buy("offset.1");
        buy("offset.2");
        buy("offset.3");
        assertTrue(purchaseList("true").containsKey("offset.1"));
        // Confirming id "0" stores where the list reached; the "false" list afterwards leaves out
        // the earlier purchases and includes the new one.
        host.request(5, "0");
        buy("offset.4");
        Map<String, String> later = purchaseList("false");
        assertFalse(later.containsKey("offset.1") || later.containsKey("offset.3"));
        assertTrue(later.containsKey("offset.4"));
    }
}
