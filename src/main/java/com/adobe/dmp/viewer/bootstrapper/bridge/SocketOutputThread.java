/*
 * Sends ResponseBase objects over a DataOutputStream from a dedicated looper thread, so socket
 * writes never block the callers. run() creates the looper and its handler, then posts
 * MSG_OUTPUT_READY to the main handler. writeResponse and kill depend on mHandler, which is null
 * until run() has created it, so they should only be called after that ready message. Write
 * failures go back to the main handler as MSG_COMM_ERROR, carrying an ErrorReason ordinal, unless
 * kill() has already been called.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Writes responses to the socket output stream on its own looper thread.
 */
public class SocketOutputThread
extends Thread
implements Handler.Callback {
  public static final int MSG_WRITE = 0;
  public static final int MSG_SHUTDOWN = 1;

  private DataOutputStream    mOutputStream;
  private Handler             mHandler;
  private Handler             mMainHandler;

  private boolean             mDead;  // Don't send write errors once killed

  public SocketOutputThread(Handler mainHandler, DataOutputStream outputStream) {
    super("SOT");

    mOutputStream = outputStream;
    mMainHandler = mainHandler;
  }

  @Override
  public void run() {
    Looper.prepare();
    // The handler is bound to this thread's looper, so handleMessage and every stream write run on
    // this thread.
    mHandler = new Handler(this);

    // Tell the main handler that this thread is running
    Message readyMsg = mMainHandler.obtainMessage(SocketBridge.MSG_OUTPUT_READY);
    mMainHandler.sendMessage(readyMsg);

    Looper.loop();
  }

  @Override
  public boolean handleMessage(Message msg) {
    try {
      switch (msg.what) {
        case MSG_WRITE:
          // A write message whose obj is not a ResponseBase is dropped silently.
          if (msg.obj instanceof ResponseBase) {
            ResponseBase response = (ResponseBase) msg.obj;
            response.writeToStream(mOutputStream);
            // Each response is flushed on its own so it reaches the socket without waiting for
            // later writes.
            mOutputStream.flush();
          }
          break;

        case MSG_SHUTDOWN:
          // Quitting the looper makes Looper.loop() return, which ends run() and the thread; any
          // writes still queued are never handled.
          Looper.myLooper().quit();
          break;
      }
    }
    catch (EOFException e) {
      if (!mDead) {
        Message outputMessage = mMainHandler.obtainMessage(SocketBridge.MSG_COMM_ERROR,
             SocketBridge.ErrorReason.SOCKET_CLOSED.ordinal(), 0, e.toString());
        mMainHandler.sendMessage(outputMessage);
      }
    }
    catch (IOException e) {
      if (!mDead) {
        Message outputMessage = mMainHandler.obtainMessage(SocketBridge.MSG_COMM_ERROR,
             SocketBridge.ErrorReason.WRITE_FAIL.ordinal(), 0, e.toString());
        mMainHandler.sendMessage(outputMessage);
      }
    }
    return true;
  }

  public void writeResponse(ResponseBase response) {
    Message msg = mHandler.obtainMessage(MSG_WRITE, response);
    mHandler.sendMessage(msg);
  }

  public void kill() {
    mDead = true;

    Message outputMessage = mHandler.obtainMessage(MSG_SHUTDOWN);
    // The message goes to the front of the queue, so shutdown overtakes writes that are still
    // waiting.
    mHandler.sendMessageAtFrontOfQueue(outputMessage);
  }
}
