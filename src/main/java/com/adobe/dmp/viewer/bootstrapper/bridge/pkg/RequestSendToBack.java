/*
 * Request with wire code 8, its type's ordinal, carrying no fields beyond the code.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestSendToBack implements RequestBase {
  @Override
  public Type getType() {
    return Type.REQUEST_SEND_TO_BACK;
  }
}
