/*
 * A response that carries a username and a token, written after the type code.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResponseAuthTokenNew extends ResponseBase {
  String username = "";
  String token = "";

  @Override
  public Type getType() {
    return Type.RESPONSE_AUTH_TOKEN_NEW;
  }

  public ResponseAuthTokenNew(String username, String token) {
    this.username = username;
    this.token = token;
  }

  public String toString() {
    // Joins the two fields with a slash, so "a" and "b" become "a/b".
    return new StringBuilder().append(username).append("/").append(token).toString();
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    // Wire layout: a 4-byte big-endian code, then each string as a 2-byte length followed by
    // modified UTF-8. writeUTF throws on a null string.
    outputStream.writeInt(getCode());
    outputStream.writeUTF(username);
    outputStream.writeUTF(token);
  }
}
