/*
 * A response announcing new purchases: the type code, then the notify id, then the purchase data
 * as JSON text.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ResponseNewPurchases extends ResponseBase {
  public String mNotifyId;
  public JSONObject mPurchaseData;

  @Override
  public Type getType() {
    return Type.RESPONSE_NEW_PURCHASES;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    outputStream.writeUTF(mNotifyId);
    // A null purchase object is sent as an empty string, so the reader always gets the field.
    String str = mPurchaseData==null?"":mPurchaseData.toString();
    safeWriteUTF(outputStream, str, true);
  }

}
