/*
 * Reply carrying a market status result, written as the type's code and then the string via
 * writeUTF; the tests read code 102 followed by strings such as RESULT_OK or
 * RESULT_SERVICE_UNAVAILABLE.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResponseMarketStatus extends ResponseBase {
  String responseCode = "";

  @Override
  public Type getType() {
    return Type.RESPONSE_MARKET_STATUS;
  }

  public ResponseMarketStatus(String responseCode) {
    this.responseCode = responseCode;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    outputStream.writeUTF(responseCode);
  }
}
