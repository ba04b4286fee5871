/*
 * Push message whose body is one int code, written and read as four big-endian bytes. getBytes
 * returns the same four bytes that sendBody writes.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DefaultResponseMessage extends PushMessage {
	public int mCode = 0;;
	
	public void setCode(int code) {
		this.mCode = code;
	}
	
	public int getCode() {
		return this.mCode;
	}
	
	@Override
	public void sendBody(DataOutputStream out) throws IOException {
		out.writeInt(mCode);
		// Flushing sends the code at once rather than leaving it in a stream buffer.
		out.flush();
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
		mCode = in.readInt();
	}

	@Override
	public byte[] getBytes() {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(mCode);
		return b.array();
	}

	
}
