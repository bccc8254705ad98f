/*
 * Reads one request from the bridge's input stream: an int type code, then that type's fields,
 * read with readUTF or readInt in a fixed order, and returns the filled request object.
 * SocketInputThread calls this in a loop, so the field order here must match what the peer writes,
 * and a null return ends that loop.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestAuthTokenACK;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestAuthTokenCheck;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestConfirmNotification;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestDeviceId;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestEcho;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestMarketStatus;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestProductsInfo;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestProperty;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestPurchase;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestPurchaseList;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestSendToBack;

import java.io.DataInputStream;
import java.io.IOException;

public class RequestFactory {

	public static RequestBase createFromDataStream(DataInputStream is) throws IOException {
		RequestBase rp = null;
		String out = "Input: ";
		// Blocks until the code arrives. DataInputStream throws EOFException when the stream ends,
		// and the caller reports that as the socket closing.
		int code = is.readInt();
		out += Integer.toString(code) + ";";
		switch(RequestBase.Type.forOrdinal(code)) {
			case REQUEST_ECHO:
				RequestEcho rpEcho = new RequestEcho();
				rpEcho.echoMessage = is.readUTF();
				out += rpEcho.echoMessage;
				rp = rpEcho;
				break;
			case REQUEST_DEVICE_ID:
				rp = new RequestDeviceId();
				break;
			case REQUEST_MARKET_STATUS:
				rp = new RequestMarketStatus();
				break;
			case REQUEST_PURCHASE_LIST:
				RequestPurchaseList rpPurchaseList = new RequestPurchaseList();
				// The flag travels as a string. Boolean.parseBoolean gives true only for "true" in
				// any letter case, so any other text means false.
				rpPurchaseList.mIsComplete = Boolean.parseBoolean(is.readUTF());
				rp = rpPurchaseList;
				break;
			case REQUEST_PURCHASE:
				RequestPurchase rpPurchase = new RequestPurchase();
				rpPurchase.mItemId = is.readUTF();
				out += rpPurchase.mItemId + ";";
				rpPurchase.mMetadata = is.readUTF();
				out += rpPurchase.mMetadata;
				rp = rpPurchase;
				break;
			case REQUEST_CONFIRM_NOTIFICATION:
				RequestConfirmNotification rcn = new RequestConfirmNotification();
				rcn.mNotifId = is.readUTF();
				out += rcn.mNotifId;
				rp = rcn;
				break;
			case REQUEST_PRODUCTS_INFO:
				RequestProductsInfo rpi = new RequestProductsInfo();
				// A count comes before the ids, e.g. 2 then "a" and "b". A count of zero or below
				// reads no ids.
				int num = is.readInt();
				out += num;
				for(int i = 0; i < num; ++i) {
					String id = is.readUTF();
					out += ";" + id;
					rpi.mItemIds.add(id);
				}
				rp = rpi;
				break;
			case REQUEST_PROPERTY:
				RequestProperty rpProperty = new RequestProperty();
				rpProperty.mOperation = is.readUTF();
				rpProperty.mName = is.readUTF();
				// A get request carries only the operation and the name; the value string is on
				// the wire only for PROPERTY_SET.
				if(RequestProperty.PROPERTY_SET.equals(rpProperty.mOperation)) {
				    rpProperty.mValue = is.readUTF();
				}
				rp = rpProperty;
				break;
			case REQUEST_SEND_TO_BACK:
				rp = new RequestSendToBack();
				break;
			case REQUEST_AUTH_TOKEN_CHECK:
				rp = new RequestAuthTokenCheck();
				break;
			case REQUEST_AUTH_TOKEN_ACK:
				rp = new RequestAuthTokenACK();
				break;
			// A code with no matching case leaves rp null, which stops the caller's read loop.
			default:
				out += "UNKNOWN";
		}
		return rp;
	}

    private static String readSafeUTF(DataInputStream is) {
        return null;
    }
}
