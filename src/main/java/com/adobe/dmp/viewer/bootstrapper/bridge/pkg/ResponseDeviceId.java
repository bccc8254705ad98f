/*
 * Reply carrying a device id: writeToStream sends the type's code as an int, then the id through
 * writeUTF.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResponseDeviceId extends ResponseBase {
  String deviceId = "";

  @Override
  public Type getType() {
    return Type.RESPONSE_DEVICE_ID;
  }

  /**
   * The id replaces the empty default; a null here makes writeUTF throw NullPointerException on
   * writing.
   */
  public ResponseDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(getCode());
    outputStream.writeUTF(deviceId);
  }
}
