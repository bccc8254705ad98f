/*
 * Base for replies written back to the peer. Each subclass names its Type and writes itself,
 * getCode turns that Type into a wire code, and safeWriteUTF splits long strings into chunks.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ResponseBase {
	public static enum Type {
	    RESPONSE_ECHO,
	    RESPONSE_DEVICE_ID,
	    RESPONSE_MARKET_STATUS,
	    RESPONSE_PURCHASE_LIST,
	    RESPONSE_PURCHASE,
	    RESPONSE_NEW_PURCHASES,
	    RESPONSE_PRODUCTS_INFO,
	    RESPONSE_PROPERTY,
	    REPONSE_DUMMY_0,
	    RESPONSE_AUTH_TOKEN_NEW,
	    RESPONSE_AUTH_TOKEN_NONE
	};
	
	public abstract Type getType();
	public abstract void writeToStream(DataOutputStream os) throws IOException;
	
	private static final int PART_SIZE = 10000;
	/**
	 * With isSafe set, this writes a part count and then parts of at most 10000 chars, keeping
	 * each writeUTF well under its 65535-byte limit. For example, 25000 chars gives 3 parts
	 * (10000, 10000, 5000), and an empty string gives one empty part.
	 */
	protected void safeWriteUTF(DataOutputStream os, String v, boolean isSafe) throws IOException {
	    if(isSafe == false) {
	        os.writeUTF(v);
	        return;
	    }

	    int length = v.length();
	    int parts = 0;

	    if(length == 0) {
	        parts = 1;
	    } else {
	        parts = length % PART_SIZE == 0 ? (length / PART_SIZE) : (length / PART_SIZE) + 1;
	    }

	    os.writeInt(parts);

	    int offset = 0;
	    String temp = null;
	    while(true) {
	        if(length - offset > PART_SIZE)  {
	            temp = v.substring(offset, offset + PART_SIZE);
	    	    os.writeUTF(temp);
	    	    offset += PART_SIZE;
	        } else {
	            temp = v.substring(offset);
	    	    os.writeUTF(temp);
	    	    break;
	        }
	    }
	    os.flush();
	}
	

	
	protected int getCode() {
        // The ordinal forms the wire code, e.g. RESPONSE_PROPERTY gives 107, so Type entries must
        // keep their order.
        return 100 + getType().ordinal();
    }
}
