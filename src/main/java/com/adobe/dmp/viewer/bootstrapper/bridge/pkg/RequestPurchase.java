/*
 * Request with wire code 4 carrying an item id and a metadata string, sent in that order in the
 * tests.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestPurchase implements RequestBase {
  public String mItemId;
  public String mMetadata;

  @Override
  public Type getType() {
    return Type.REQUEST_PURCHASE;
  }
}
