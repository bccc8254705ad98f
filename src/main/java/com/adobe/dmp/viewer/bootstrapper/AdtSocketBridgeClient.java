package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebViewClient;

import com.adobe.auth.TokenServiceImpl;
import com.adobe.dmp.viewer.bootstrapper.bridge.Environment;
import com.adobe.dmp.viewer.bootstrapper.bridge.EnvironmentProperty;
import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;
import com.adobe.dmp.viewer.bootstrapper.bridge.SocketBridge;
import com.adobe.dmp.viewer.bootstrapper.bridge.SocketBridgeClient;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseAuthTokenNew;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseAuthTokenNone;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseDeviceId;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseEcho;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseProperty;

import org.json.JSONObject;

/**
 *  This class:
 *  - instantiates a {@link SocketBridge}
 *  - handles the callbacks from the bridge
 *
 * Since this is a base class, the aggregation of SocketBridge is not
 * exposed to the derived classes.
 */
public abstract class AdtSocketBridgeClient implements SocketBridgeClient {
  private static final String TAG = "AdtSocketBridgeClient";
  protected StorageController mStorageController;
  protected Activity mActivity;
  private SocketBridge mBridge;
  /**
   * Used only to deliver the server setup event and cleared right after that delivery.
   */
  private WebViewClient mSecureChannel;
  /**
   * Set by init and cleared by destroy; sendResponseToBridge checks it before writing anything.
   */
  private boolean mBridgeInitialized;

  //------------------------------------------------------------------------------
  private static void log(String prefix, String msg) {
  }

  public static void logCritical(String msg) {
    log("CRITICAL - ", msg);
  }

  public static void logWarning(String msg) {
    log("WARNING - ", msg);
  }

  public static void logInfo(String msg) {
    log("INFO - ", msg);
  }

  //------------------------------------------------------------------------------
  public void startServerInstance(WebViewClient secureChannel) {
    // A repeated call while a bridge exists keeps the first bridge and channel. Once destroy has
    // nulled mBridge, a new bridge can be started.
    if (null != mBridge) {
      logWarning("Server already started!");
      return;
    }

    mBridge = new SocketBridge(this);
    mSecureChannel = secureChannel;
  }

  //------------------------------------------------------------------------------
  public void setActivity(Activity activity) {
    // The activity is later read by init for the StorageController and by onRequestDeviceId, so it
    // should be set before the bridge becomes ready.
    mActivity = activity;

    // Pass the reference to the authentication backend
    TokenServiceImpl.setContext(activity);
  }

  //------------------------------------------------------------------------------
  /*
   * Implementation of SocketBridgeClient
   */
  @Override
  public void onBridgeReady(SocketBridge bridge) {
    logInfo("Bridge ready");
    init();
  }

  //------------------------------------------------------------------------------
  @Override
  public void onBridgeError(SocketBridge bridge, String description, SocketBridge.ErrorReason error) {
    // SOCKET_CLOSED is treated as a normal shutdown and is not logged. Every reason, including
    // that one, still ends in destroy.
    if (error != SocketBridge.ErrorReason.SOCKET_CLOSED) {
      logCritical("Unexpected bridge error: " + error.name());
    }
    destroy();
  }

  //------------------------------------------------------------------------------
  @Override
  public void onServerReady(SocketBridge bridge, SocketBridge.ServerParams sp) {
    logInfo("Server ready");

    String url = null;

    try {
      JSONObject obj = new JSONObject();
      JSONObject data = new JSONObject();
      data.put("type", "serverSetup");
      // A null ServerParams is still reported, with success false and no port or token.
      if (null != sp) {
        data.put("success", true);
        data.put("port", sp.serverPort);
        data.put("token", sp.token);
      } else {
        data.put("success", false);
      }

      obj.put("event", data);
      url = "java://" + Uri.encode(obj.toString());
    } catch (Exception e) {
      logCritical("JSON Exception");
    }

    // url stays null only when building or encoding the JSON threw.
    if (null != url) {
      // The URL carries the event to the stored client; the WebView argument is passed as null.
      mSecureChannel.shouldOverrideUrlLoading(null, url);
      mSecureChannel = null;

    } else {
      logCritical("Unable to setup the bridge");
    }
  }

  //------------------------------------------------------------------------------
  @Override
  public void onRequestDeviceId(SocketBridge bridge) {
    logInfo("Request device id");

    if (null != mActivity) {
      // Reads Settings.Secure.ANDROID_ID through the activity's content resolver. Without an
      // activity, no response is sent at all.
      final String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

      ResponseDeviceId response = new ResponseDeviceId(androidId);
      sendResponseToBridge(response);
    } else {
      logCritical("The activity is not set");
    }
  }

  //------------------------------------------------------------------------------
  @Override
  public void onRequestEcho(SocketBridge bridge, String echo) {
    sendResponseToBridge(new ResponseEcho(echo));
  }

  //------------------------------------------------------------------------------
  @Override
  public void onRequestPropertySet(SocketBridge bridge, String name, String value) {
    // An unknown property name, or a set that returns false, produces no response. On success the
    // response echoes the new value.
    ResponseProperty response = new ResponseProperty(name);
    EnvironmentProperty property = Environment.getPropertyByName(name);

    if (null != property) {
      Boolean result = property.set(value);
      if (result == true) {
        response.mValue = value;
        sendResponseToBridge(response);
      }
    }
  }

  //------------------------------------------------------------------------------
  @Override
  public void onRequestPropertyGet(SocketBridge bridge, String name) {
    ResponseProperty response = new ResponseProperty(name);
    EnvironmentProperty property = Environment.getPropertyByName(name);

    if (null != property) {
      // The current value of a known property is returned; unknown names get no reply.
      response.mValue = property.get();
      sendResponseToBridge(response);
    }
  }

  //------------------------------------------------------------------------------
  @Override
  public void onRequestAuthTokenCheck(SocketBridge bridge) {
    // A null array is answered with a "none" response. Otherwise the first two elements are sent
    // as the two token fields of the "new" response.
    String[] tokens = TokenServiceImpl.getPendingToken();

    if (tokens == null) {
      ResponseAuthTokenNone response = new ResponseAuthTokenNone();
      sendResponseToBridge(response);
    } else {
      ResponseAuthTokenNew response = new ResponseAuthTokenNew(tokens[0], tokens[1]);
      sendResponseToBridge(response);
    }
  }

  //------------------------------------------------------------------------------
  @Override
  public void onRequestAuthTokenACK(SocketBridge bridge) {
    logInfo("auth token cleaned");
    // No response is written for the acknowledgement; it only clears the pending token.
    TokenServiceImpl.clearPendingToken();
  }

  //------------------------------------------------------------------------------
  protected void sendResponseToBridge(ResponseBase response) {
    // Before onBridgeReady, or after destroy, responses are dropped and only logged.
    if (mBridgeInitialized) {
      mBridge.writeResponse(response);
    } else {
      logCritical("The bridge is not initialized");
    }
  }

  //------------------------------------------------------------------------------
  protected void destroy() {
    logInfo("Destroying");
    // mBridge is dereferenced here without a null check. Setting it to null afterwards lets
    // startServerInstance create a fresh bridge.
    mBridge.destroy();
    mBridge = null;
    mBridgeInitialized = false;
  }

  //------------------------------------------------------------------------------
  protected void init() {
    logInfo("Initializing");
    // A new StorageController is built from whatever mActivity holds at this moment.
    mBridgeInitialized = true;
    mStorageController = new StorageController(mActivity);
  }

  //------------------------------------------------------------------------------
  protected boolean isBridgeInitialized() {
    return mBridgeInitialized;
  }
}
