/*
 * Reply that echoes a message: the type's code as an int, then the message through writeUTF, which
 * accepts at most 65535 encoded bytes.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResponseEcho extends ResponseBase {
  String message = "";

  @Override
  public Type getType() {
    return Type.RESPONSE_ECHO;
  }

  /**
   * A null message makes writeUTF throw NullPointerException when the reply is written.
   */
  public ResponseEcho(String message) {
    this.message = message;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    outputStream.writeUTF(message);
  }
}
