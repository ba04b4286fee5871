package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Head of a push message: the message type as one 4-byte big-endian int.
 */
public class PushMessageHead {

	private int mType = 0;

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public byte[] getBytes() {
		return ByteBuffer.allocate(4).putInt(mType).array();
	}

	public void readInputMsg(DataInputStream in) throws IOException {
		mType = in.readInt();
	}
}
