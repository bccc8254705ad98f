/*
 * Reply to a purchase list request: writeToStream sends the code, the result string, then the
 * purchase JSON through safeWriteUTF.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ResponsePurchaseList extends ResponseBase {
  public String mResponseCode;
  public JSONObject mPurchaseData;

  @Override
  public Type getType() {
    return Type.RESPONSE_PURCHASE_LIST;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    // mResponseCode must be set before writing; left null, writeUTF throws NullPointerException.
    outputStream.writeUTF(mResponseCode);
    // Missing purchase data is sent as an empty string.
    String str = mPurchaseData==null?"":mPurchaseData.toString();
    // Sent as a part count then parts of at most 10000 characters: 20000 characters give 2 parts,
    // 20001 give 3.
    safeWriteUTF(outputStream, str, true);
  }

}
