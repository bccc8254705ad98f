/*
 * Keeps the record of confirmed billing orders in a private SharedPreferences file, and holds
 * pending orders in memory, grouped by notification id, until they are confirmed.
 * loadAndroidOrders creates both collections and fills the confirmed set from stored chunks, so it
 * must run before addPendingAndroidOrder, confirmAndroidOrders or isAlreadyConfirmed. Confirming
 * moves a notification's pending entries into the confirmed set and rewrites the whole set to
 * storage. The same file also holds a purchases offset and the last registered user id, loaded and
 * saved as a pair.
 */
package com.adobe.dmp.viewer.bootstrapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StorageController {
    
    private SharedPreferences mStorage;
    /**
     * Pending orders keyed by notification id; kept in memory only, so they are lost if the
     * process ends before confirmation.
     */
    private Map<String, Set<OrderEntry>> mTempOrders;
    /**
     * Grows only; nothing in this class removes a confirmed entry.
     */
    private Set<OrderEntry> mConfirmedOrders;
    private String mPurchasesOffset;
    private String mBeginningOffset;
    private String mRegisteredUser;
    
    private static final int MAX_ORDERS_SIZE = 50;
    
    /**
     * Stored as "state+id", for example state 0 and id "12.34" give "0+12.34". The parser splits
     * at the first '+', so the id part may itself contain '+'.
     */
    private static final class OrderEntry {
        
        public String toString() {
            return state + "+" + id;
        }
        
        public OrderEntry(String str){
            
            final int sepPos = str.indexOf('+');
            
            // Text without '+' or with a non-integer state prefix yields an invalid entry, which
            // loadAndroidOrders skips.
            if(sepPos == -1) {
                id = "";
                state = -1;
                isValid = false;
                return;
            }
            
            int tmpState;
            
            try {
                tmpState = Integer.parseInt(str.substring(0, sepPos));
            }
            catch (NumberFormatException e) {
                
                AdtSocketBridgeClient.logCritical(e.toString());   
                id = "";
                state = -1;
                isValid = false;
                return;
            }
            
            state = tmpState;
            id = str.substring(sepPos + 1);
            isValid = true;
         
        }
       
        public OrderEntry(int s, String _id) {   
            id = _id;
            state = s;
            isValid = true;
        }
        
        public final String id;
        public final int state;
        public final boolean isValid;
        
        @Override
        public int hashCode() {
            // Equality and hashing use the "state+id" text; an invalid entry equals nothing, not
            // even itself, and hashes to 0.
            if(isValid) return toString().hashCode();
            return 0;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof OrderEntry) {
                final OrderEntry oo = (OrderEntry)o;
                
                if(isValid && oo.isValid) 
                    return toString().equals(oo.toString());
                
            }
            return false;
        }
    }

    public StorageController (Context context) {
        mStorage = context.getSharedPreferences("IAP", Context.MODE_PRIVATE);
    }
       
    public void addPendingAndroidOrder(String orderId, int purchaseState, String notificationId) {
        Set<OrderEntry> entries;
        
        // Repeated adds with the same state and id under one notification collapse into a single
        // set entry.
        if(mTempOrders.containsKey(notificationId))
            entries = mTempOrders.get(notificationId);
        else {
            entries = new HashSet<OrderEntry>();
            mTempOrders.put(notificationId, entries);
        }
        
        entries.add(new OrderEntry(purchaseState, orderId));
    }
    
    public void confirmAndroidOrders(String[] notificationIds){
        final int numNotifs = notificationIds.length;
        for (int i=0; i<numNotifs; ++i) {   
            Set<OrderEntry> notifOrders = mTempOrders.get(notificationIds[i]);
            if(notifOrders != null ) {
                // Ids with no pending entries are skipped, but the full confirmed set is still
                // rewritten below.
                mConfirmedOrders.addAll(notifOrders);
                mTempOrders.remove(notificationIds[i]);
            }
        }
        
        StringBuilder ordersStringBuilder = new StringBuilder();
        int counter = 0;
        final List<String> ordersList = new ArrayList<String>();
        
        for (OrderEntry confirmed : mConfirmedOrders) {
            if(confirmed.isValid) {
                ordersStringBuilder.append(confirmed.toString());
                ordersStringBuilder.append(' ');
                counter++;
                
                // Entries are written in space-separated chunks of at most 50. Example: 120
                // confirmed orders give chunks of 50, 50 and 20, and an ordersCount of 3.
                if(counter == MAX_ORDERS_SIZE) {
                    counter = 0;
                    ordersList.add(ordersStringBuilder.toString());
                    ordersStringBuilder = new StringBuilder();
                }
            }
            else AdtSocketBridgeClient.logCritical("Empty order"); // This shouldn't happen ever
        }
        
        if(counter > 0) ordersList.add(ordersStringBuilder.toString());
        saveAndroidOrders(ordersList);
        
    }
    
    public boolean isAlreadyConfirmed(String orderId, int purchaseState){
        final OrderEntry entry = new OrderEntry(purchaseState, orderId);
        return mConfirmedOrders.contains(entry);
    }
    
    public void loadAndroidOrders() {
        mTempOrders = new HashMap<String, Set<OrderEntry>>();
        mConfirmedOrders = new HashSet<OrderEntry>();
        
        // Defaults to -1 when nothing has been saved yet, which loads an empty set.
        final int ordersCount = mStorage.getInt("ordersCount", -1);
        
        if(ordersCount > 0) {
            for(int i=0; i<ordersCount; ++i) {
                final String singleChunkOfOrders = mStorage.getString("orders" + i, "");
                // Each chunk ends with a space; split drops the trailing empty piece, and an empty
                // chunk yields one empty string that fails to parse and is skipped.
                final String[] ordersStrings = singleChunkOfOrders.split(" ");
                final int stringsCount = ordersStrings.length;

                for(int x=0; x<stringsCount;++x) {
                    final OrderEntry entry = new OrderEntry(ordersStrings[x]);
                    if(entry.isValid) mConfirmedOrders.add(entry);
                }
            }
        }
        
    }

    private void saveAndroidOrders(List<String> ordersList) {
        final SharedPreferences.Editor editor = mStorage.edit();
        final int listSize = ordersList.size();
        
        // Keys beyond the new count from an earlier, larger save stay in the file but are never
        // read, because loading stops at ordersCount.
        editor.putInt("ordersCount", listSize);
        for(int i=0; i<ordersList.size(); ++i) {
            editor.putString("orders" + i, ordersList.get(i));
            AdtSocketBridgeClient.logInfo("Storing orders: " + ordersList.get(i));
        }
        
        editor.commit();
    }
    
    public void loadAmazonOffsets() {
        // Falls back to the beginning offset, so setBeginningOffset must be called first for the
        // default to mean anything.
        mPurchasesOffset = mStorage.getString("amazonPurchasesOffset", mBeginningOffset);
        mRegisteredUser = mStorage.getString("amazonLastRegisteredUser", null);
    }
    
    public String getPurchasesOffset() {
        return mPurchasesOffset;
    }
    
    public void setPurchasesOffset(String purchasesOffset) {
        mPurchasesOffset = purchasesOffset;
    }
    
    public void setBeginningOffset(String beginningOffset) {
        mBeginningOffset = beginningOffset;
    }
    
    public String getBeginningOffset(){
        return mBeginningOffset;
    }
    
    public void saveAmazonOffsets() {
        final SharedPreferences.Editor editor = mStorage.edit();
        editor.putString("amazonPurchasesOffset", mPurchasesOffset);
        editor.putString("amazonLastRegisteredUser", mRegisteredUser);
        editor.commit();
    }
    
    private void changeUser(String newUserId) {
        mRegisteredUser = newUserId;
        mPurchasesOffset = mBeginningOffset;
    }
    
    /**
     * The first call with no stored user records the given id and resets the offset. A later call
     * matches when the stored id contains the given id as a substring; any other id replaces it
     * and resets the offset. The change is kept in memory only until saveAmazonOffsets runs.
     */
    public boolean isRegisteredUser(String userId){
        if(mRegisteredUser == null) {
            changeUser(userId);
            return false;
        }
        else {
            if(mRegisteredUser.contains(userId)) return true;
            else {
                changeUser(userId);
                return false;
            }
        }
    }
    
}
