/*
 * Request with wire code 2; the tests see it answered by code 102 and a result string.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestMarketStatus implements RequestBase {
  @Override
  public Type getType() {
    return Type.REQUEST_MARKET_STATUS;
  }
}
