/*
 * Request with wire code 3 asking for the purchase list.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestPurchaseList implements RequestBase {
  /**
   * Read from a string: the tests show "TRUE" giving true and "yes" giving false.
   */
  public boolean mIsComplete;

  @Override
  public Type getType() {
    return Type.REQUEST_PURCHASE_LIST;
  }
}
