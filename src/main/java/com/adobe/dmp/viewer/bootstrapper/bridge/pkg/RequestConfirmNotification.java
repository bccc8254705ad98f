/*
 * Request with wire code 5 carrying the notification id that a code 105 reply delivered.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestConfirmNotification implements RequestBase {
  public String mNotifId;

  @Override
  public Type getType() {
    return Type.REQUEST_CONFIRM_NOTIFICATION;
  }
}
