/*
 * Request with wire code 6 carrying the product ids to look up.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.RequestBase;

import java.util.HashSet;
import java.util.Set;

public class RequestProductsInfo implements RequestBase {
  /**
   * A set, so duplicates collapse: the ids a, b, a read from the wire leave two entries.
   */
  public Set<String> mItemIds = new HashSet<String>();

  @Override
  public Type getType() {
    return Type.REQUEST_PRODUCTS_INFO;
  }
}
