/*
 * Push message carrying an int code. sendBody and readBody do nothing, so the code travels only
 * through getBytes, as four big-endian bytes.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DefaultRequestMessage extends PushMessage {
	public int mCode = 0;;
	
	public void setCode(int code) {
		this.mCode = code;
	}
	
	public int getCode() {
		return this.mCode;
	}
	
	@Override
	public void sendBody(DataOutputStream out) throws IOException {
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
	}

	@Override
	public byte[] getBytes() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(mCode);
		return b.array();
	}

	
	

}
