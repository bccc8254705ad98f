/*
 * Reply made of its type's code alone, written as one int with no payload, so a reader expects
 * nothing after it.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResponseAuthTokenNone extends ResponseBase {

  @Override
  public Type getType() {
    return Type.RESPONSE_AUTH_TOKEN_NONE;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
  }
}
