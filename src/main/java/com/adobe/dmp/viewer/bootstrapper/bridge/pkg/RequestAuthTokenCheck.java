/*
 * Request with wire code 9, its type's ordinal, carrying no fields beyond the code.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestAuthTokenCheck implements RequestBase {
  @Override
  public Type getType() {
    return Type.REQUEST_AUTH_TOKEN_CHECK;
  }
}
