package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestEcho implements RequestBase {
  public String echoMessage;

  /**
   * The bridge hands on this text as the echoed message.
   */
  public String toString() {
    return echoMessage;
  }

  @Override
  public Type getType() {
    return Type.REQUEST_ECHO;
  }
}
