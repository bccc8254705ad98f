/*
 * Plain data holder for a property get or set request, tagged REQUEST_PROPERTY. Its public fields
 * are filled in after construction.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

public class RequestProperty implements RequestBase {
  public String mName;
  public String mValue;
  public String mOperation;

  public static final String PROPERTY_GET = "get";
  public static final String PROPERTY_SET = "set";

  public RequestProperty() {
  }

  @Override
  public Type getType() {
    return Type.REQUEST_PROPERTY;
  }
}
