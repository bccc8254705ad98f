/*
 * Reply to a purchase: the code, then the result string and the product id, each through writeUTF,
 * in that order.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResponsePurchase extends ResponseBase {
  String responseCode = "";
  String productId = "";

  @Override
  public Type getType() {
    return Type.RESPONSE_PURCHASE;
  }

  /**
   * Nulls here make writeUTF throw NullPointerException on writing; the tests read
   * RESULT_USER_CANCELED or RESULT_OK with the requested SKU.
   */
  public ResponsePurchase(String responseCode, String productId) {
    this.responseCode = responseCode;
    this.productId = productId;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    outputStream.writeUTF(responseCode);
    outputStream.writeUTF(productId);
  }
}
