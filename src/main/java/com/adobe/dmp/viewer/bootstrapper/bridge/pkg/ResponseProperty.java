/*
 * Sends a property's name, value and previous value as one JSON string, written after the type
 * code.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.pkg;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseProperty extends ResponseBase {
  public String mName;
  public Object mValue;
  public Object mOldValue;

  @Override  public Type getType() {return Type.RESPONSE_PROPERTY;  }

  public ResponseProperty(String name) {
    mName = name;
  }

  @Override
  public void writeToStream(DataOutputStream outputStream) throws IOException {
    JSONObject object = new JSONObject();
    try {
      object.put("name", mName);
      // A null value is stored as JSONObject.NULL so the "value" key stays present. A null
      // mOldValue makes put() leave "oldValue" out.
      object.put("value", mValue == null ? JSONObject.NULL : mValue);
      object.put("oldValue", mOldValue);

      // Nothing is written until the JSON is built, so a JSONException leaves the stream
      // untouched.
      outputStream.writeInt(getCode());
      outputStream.writeUTF(object.toString());
    }
    catch (JSONException e) {
    }
  }

}
