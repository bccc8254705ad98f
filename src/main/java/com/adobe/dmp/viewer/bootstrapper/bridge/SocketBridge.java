/*
 * Runs a one-connection local server that links the app to a peer and turns its requests into
 * SocketBridgeClient callbacks. The constructor starts a thread that opens the server socket,
 * makes a random token and posts MSG_SERVER_READY so the client can pass the port and token on.
 * Once a connection is accepted, the handler starts the output thread. On MSG_OUTPUT_READY it
 * starts the input thread, which checks the token and posts back each parsed request. destroy
 * tears everything down and sets mDestroyed, which silences any messages still queued.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import android.os.Handler;
import android.os.Message;

import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestConfirmNotification;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestProductsInfo;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestProperty;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestPurchase;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.RequestPurchaseList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

public class SocketBridge implements Handler.Callback, Runnable {
	public static final String TAG = "SocketBridge";
	public static final boolean DEBUG = false;
	
	/**
	 * Message codes for mHandler; SocketInputThread posts MSG_COMM_ERROR and
	 * MSG_PACKAGE_FROM_SOCKET using these values.
	 */
	static final int MSG_COMM_ERROR = 0;
	static final int MSG_OUTPUT_READY = 2;
	static final int MSG_SOCKET_READY = 3;
	static final int MSG_SERVER_READY = 4;
	static final int MSG_PACKAGE_FROM_SOCKET = 5;
	
	/**
	 * Ordinals travel in Message.arg1 and getReasonFromCode maps them back, so reordering the
	 * entries changes how reported errors are read.
	 */
	public enum ErrorReason {
	    READ_FAIL,
	    WRITE_FAIL,
	    INPUT_INIT_FAIL,
	    OUTPUT_INIT_FAIL,
	    DESTRUCTION_FAIL,
	    SOCKET_CLOSED,
	    UNKNOWN
	}
	
	public static final class ServerParams {
        public ServerParams(int serverPort, int token) {
            this.serverPort = serverPort;
            this.token = token;
        }
        public int serverPort;
	    public int token;
	}
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs the bridge. That thread
	 * must have a Looper, and it runs every client callback.
	 */
	private Handler mHandler = new Handler(this);
	private SocketBridgeClient mBridgeClient;
	private SocketInputThread mInputThread;
	private SocketOutputThread mOutputThread;
	private ServerParams mServerParams;
	
	private ServerSocket mServerSocket;
	private Socket mSocket;
	/**
	 * destroy sets this under the bridge lock. Once it is true, handleMessage drops every message
	 * and run stops before opening a socket.
	 */
	private boolean mDestroyed;

	public SocketBridge(SocketBridgeClient bridgeClient) {
		mBridgeClient = bridgeClient;
		
		// start the thread that will create the server socket
		Thread thread = new Thread(this, "INIT");
		thread.start();
	}
	
	private ErrorReason getReasonFromCode(int code) {
	    // Messages posted by run carry no arg1, so they arrive as 0, which maps to READ_FAIL.
	    return ErrorReason.values()[code];
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if(mDestroyed) {
			return true;
		}
		
		switch(msg.what) {
			case MSG_COMM_ERROR:
				mBridgeClient.onBridgeError(this, (String) msg.obj, getReasonFromCode(msg.arg1));
				break;
			case MSG_OUTPUT_READY:
				mBridgeClient.onBridgeReady(this);
				
				// create input thread
				try {
					// The input thread gets the token so it can reject a peer whose first int does
					// not match.
					mInputThread = new SocketInputThread(mHandler, new DataInputStream(mSocket.getInputStream()), mServerParams.token);
				} catch (Exception e) {
					// ignore
				}
				// If getting the stream fails, mInputThread stays null, and the failure goes to
				// the client here instead of being thrown.
				if(mInputThread != null) {
					mInputThread.start();
				} else {
					mBridgeClient.onBridgeError(SocketBridge.this, "Unable to start the input thread", ErrorReason.INPUT_INIT_FAIL);
				}
				break;
			case MSG_SOCKET_READY:
				// create output thread
				try {
					mOutputThread = new SocketOutputThread(mHandler, new DataOutputStream(mSocket.getOutputStream()));
				} catch (Exception e) {
					// ignore
				}
				
				if(mOutputThread != null) {
					mOutputThread.start();
				} else {
					mBridgeClient.onBridgeError(this, "Unable to start the output thread", ErrorReason.OUTPUT_INIT_FAIL);
				}
				break;
			case MSG_SERVER_READY:
				mBridgeClient.onServerReady(SocketBridge.this, mServerParams);
				break;
			case MSG_PACKAGE_FROM_SOCKET: {
				RequestBase pkg = (RequestBase) msg.obj;
				switch(pkg.getType()) {
					case REQUEST_ECHO:
						mBridgeClient.onRequestEcho(this, pkg.toString());
						break;
					case REQUEST_DEVICE_ID:
						mBridgeClient.onRequestDeviceId(this);
						break;
					case REQUEST_MARKET_STATUS:
						mBridgeClient.onRequestMarketStatus(this);
						break;
					case REQUEST_PURCHASE_LIST:
						mBridgeClient.onRequestPurchaseList(this, ((RequestPurchaseList) pkg).mIsComplete);
						break;
					case REQUEST_PURCHASE:
						mBridgeClient.onRequestPurchase(this, ((RequestPurchase) pkg).mItemId, ((RequestPurchase) pkg).mMetadata);
						break;
					case REQUEST_CONFIRM_NOTIFICATION:
						mBridgeClient.onRequestConfirmNotification(this, ((RequestConfirmNotification) pkg).mNotifId);
						break;
					case REQUEST_PRODUCTS_INFO:
						mBridgeClient.onRequestProductsInfo(this, ((RequestProductsInfo) pkg).mItemIds);
						break;
					case REQUEST_PROPERTY: {
						RequestProperty pkgProperty = (RequestProperty) pkg;
						// Any operation other than PROPERTY_GET is treated as a set; mValue was
						// read from the stream only for PROPERTY_SET.
						if(RequestProperty.PROPERTY_GET.equals(pkgProperty.mOperation)) {
						    mBridgeClient.onRequestPropertyGet(this, pkgProperty.mName);
						} else {
						    mBridgeClient.onRequestPropertySet(this, pkgProperty.mName, pkgProperty.mValue);
						}
						break;
					}
					case REQUEST_SEND_TO_BACK:
						mBridgeClient.onRequestSendToBack(this);
						break;
					case REQUEST_AUTH_TOKEN_CHECK:
						mBridgeClient.onRequestAuthTokenCheck(this);
						break;
					case REQUEST_AUTH_TOKEN_ACK:
						mBridgeClient.onRequestAuthTokenACK(this);
						break;
					default:
						mBridgeClient.onBridgeError(this, "Bad request", ErrorReason.READ_FAIL);
				}
				break;
			}
			default:
				break;
		}
		
		return true;
	}

	@Override
	public void run() {
		try {
			// create the server socket
			synchronized(SocketBridge.this) {
				// stop if the bridge has already been destroyed
				if(mDestroyed) return;
				// Port 0 takes any free port, and a backlog of 1 queues at most one pending
				// connection. The lock keeps destroy from running between the mDestroyed check and
				// this assignment, so destroy always sees and closes the socket.
				mServerSocket = new ServerSocket(0, 1, InetAddress.getLocalHost());
				// Ranks latency highest, then connection time, then bandwidth; this is only a hint
				// to the socket implementation.
				mServerSocket.setPerformancePreferences(10, 100, 1);
			}
			int serverPort = mServerSocket.getLocalPort();
			
			// generate random token
			int token = RANDOM.nextInt();
			
			//setup mServerParams
			mServerParams = new ServerParams(serverPort, token);
			
			// The client gets mServerParams on the handler thread and must pass the port and token
			// to the peer; accept below blocks until the peer connects.
			Message msg = mHandler.obtainMessage(MSG_SERVER_READY);
			mHandler.sendMessage(msg);
			
			// listen for a new socket
			mSocket = mServerSocket.accept();
			mSocket.setPerformancePreferences(10, 100, 1);
			mSocket.setKeepAlive(true);
			
			msg = mHandler.obtainMessage(MSG_SOCKET_READY);
			mHandler.sendMessage(msg);
		}
		catch(Exception e) {
			// Also reached when destroy closes the server socket during a blocking accept;
			// handleMessage then drops the message because mDestroyed is already set.
			Message msg = mHandler.obtainMessage(MSG_COMM_ERROR, e.toString());
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Order matters. The flag is set first so queued messages are ignored, and closing the server
	 * socket ends a pending accept. kill keeps each thread from reporting errors, and closing
	 * mSocket ends the input thread's blocking read before join waits for it. Errors here go
	 * straight to the client, not through the handler.
	 */
	public void destroy() {
		synchronized(SocketBridge.this) {
			// prevent input/output threads from sending messages
			mDestroyed = true;
			
			try {
				if(mServerSocket != null && mServerSocket.isClosed() == false) {
					mServerSocket.close();
				}
				mServerSocket = null;
			}
			catch(IOException e) {
				mBridgeClient.onBridgeError(this, e.toString(), ErrorReason.DESTRUCTION_FAIL);
			}
		}
		
		if(mOutputThread != null) {
			mOutputThread.kill();
		}
		
		if(mInputThread != null) {
			mInputThread.kill();
		}
		
		try {
			if(mSocket != null && mSocket.isClosed() == false) {
				mSocket.close();
			}
			mSocket = null;
			
			if(mOutputThread != null) {
				if(mOutputThread.isAlive()) {
					mOutputThread.join(); // make sure the output thread finishes executing before we get rid of it
				}
				mOutputThread = null;
			}
			
			if(mInputThread != null) {
				if(mInputThread.isAlive()) {
					mInputThread.join(); // make sure the input thread finishes executing before we get rid of it
				}
				mInputThread = null;
			}
		}
		catch(Exception e) {
			mBridgeClient.onBridgeError(this, e.toString(), ErrorReason.DESTRUCTION_FAIL);
		}
	}

	/**
	 * Needs the output thread, which exists only after MSG_SOCKET_READY has been handled and until
	 * destroy clears it.
	 */
	public void writeResponse(ResponseBase rp) {
		mOutputThread.writeResponse(rp);
	}
}
