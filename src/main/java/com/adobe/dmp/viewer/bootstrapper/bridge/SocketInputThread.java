/*
 * Reads the peer's requests on its own thread. It first checks a token int, then loops over
 * RequestFactory and posts each request to the main handler as MSG_PACKAGE_FROM_SOCKET. Leaving
 * the loop always ends in a MSG_COMM_ERROR with an ErrorReason ordinal in arg1, unless kill was
 * called first.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class SocketInputThread extends Thread {
    private Handler mMainHandler;
    private DataInputStream mInputStream;
    private int mToken;
    private boolean mDead;

    public SocketInputThread(Handler mainHandler, DataInputStream inputStream, int token) {
        super("SIT");
        mInputStream = inputStream;
        mMainHandler = mainHandler;
        mToken = token;
    }

    public void run() {
        try {
            //verify the token.
            int cmpToken = mInputStream.readInt();
            // A wrong first int rejects the peer before any request is parsed.
            if(cmpToken != mToken) {
                throw new IOException("Invalid token");
            }
            
            RequestBase rp = null;
            while((rp = RequestFactory.createFromDataStream(mInputStream)) != null) {
                sendPackage(rp);
            }
            
            // A null request means an unknown type code, so reading stops and the stop is reported
            // as READ_FAIL.
            throw new IOException();
        } 
        catch(EOFException e) {
            // no point reporting an error if the socket was closed on purpose
            if(mDead == false) {
                Message msg = mMainHandler.obtainMessage(SocketBridge.MSG_COMM_ERROR, SocketBridge.ErrorReason.SOCKET_CLOSED.ordinal(), 0, e.toString());
                mMainHandler.sendMessage(msg);
            }
        }
        catch (IOException e) {
            // no point reporting an error if the socket was closed on purpose
            if(mDead == false) {
                Message msg = mMainHandler.obtainMessage(SocketBridge.MSG_COMM_ERROR, SocketBridge.ErrorReason.READ_FAIL.ordinal(), 0, e.toString());
                mMainHandler.sendMessage(msg);
            }
        }
    }
    
    private void sendPackage(RequestBase rp) {
        Message msg = mMainHandler.obtainMessage(SocketBridge.MSG_PACKAGE_FROM_SOCKET, rp);
        mMainHandler.sendMessage(msg);
    }
    
    public void kill() {
        // Only silences error reports; the bridge closes the socket to break a blocking read.
        mDead = true;
    }
}
