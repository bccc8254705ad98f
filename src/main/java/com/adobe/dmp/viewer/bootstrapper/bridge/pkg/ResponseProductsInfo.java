/*
 * Reply to a products info request: writeToStream sends the code, the result string, then the
 * products JSON through safeWriteUTF.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class ResponseProductsInfo extends ResponseBase {
  public String mResponseCode;
  public JSONArray mProductsInfo;

  @Override
  public Type getType() {
    return Type.RESPONSE_PRODUCTS_INFO;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    outputStream.writeUTF(mResponseCode);
    // Missing products info is sent as an empty string.
    String str = mProductsInfo==null?"":mProductsInfo.toString();
    // The JSON can outgrow writeUTF's 65535-byte limit; the tests read it as a part count followed
    // by parts of at most 10000 characters.
    safeWriteUTF(outputStream, str, true);
  }

}
