package com.hikvision.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * Keep-alive probe and its echo: a 16-bit tag then a 32-bit value, big-endian (6 bytes).
 */
public class CheckNetworkRequest {

	private static final int DATA_LENGTH = 6;

	private short mTag = 0;
	private int mValue = 0;

	public CheckNetworkRequest() {
	}

	public CheckNetworkRequest(short tag, int value) {
		mTag = tag;
		mValue = value;
	}

	public short getTag() {
		return mTag;
	}

	public void setTag(short tag) {
		mTag = tag;
	}

	public byte[] getData() {
		ByteBuffer bb = ByteBuffer.allocate(DATA_LENGTH);
		bb.putShort(mTag);
		bb.putInt(mValue);
		return bb.array();
	}

	/**
	 * Reads the first 6 bytes into a new request; shorter data gives tag 0 and value 0.
	 */
	public CheckNetworkRequest getCheckNetworkRequestfromBytes(byte[] data) {
		CheckNetworkRequest request = new CheckNetworkRequest();
		if (data != null && data.length >= DATA_LENGTH) {
			ByteBuffer bb = ByteBuffer.wrap(data);
			request.mTag = bb.getShort();
			request.mValue = bb.getInt();
		}
		return request;
	}
}
