/*
 * Holds the six 16-bit fields of a vinput message head and packs them into 12 bytes for sending.
 * The fields keep host values and are byte-swapped only in getBytes. The order of the puts is the
 * wire order, the same order in which MouseRequest.fromBytes reads a head back.
 */
package com.hikvision.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * Head of a vinput request: six 16-bit fields, each sent little-endian (12 bytes).
 */
public class MSGHeadObject {

	private short mSendModlueName = 0;
	private short mRcvModlueName = 0;
	private short mMsgType = 0;
	private short mMsgLen = 0;
	private short mRsv = 0;
	private short mRsvTwo = 0;

	public void setSendModlueName(short name) {
		mSendModlueName = name;
	}

	public short getSendModlueName() {
		return mSendModlueName;
	}

	public void setRcvModlueName(short name) {
		mRcvModlueName = name;
	}

	public short getRcvModlueName() {
		return mRcvModlueName;
	}

	public void setMsgType(short type) {
		mMsgType = type;
	}

	public short getMsgType() {
		return mMsgType;
	}

	public void setMsgLen(short len) {
		mMsgLen = len;
	}

	public short getMsgLen() {
		return mMsgLen;
	}

	public void setRsv(short rsv) {
		mRsv = rsv;
	}

	public short getRsv() {
		return mRsv;
	}

	public void setRsvTwo(short rsvTwo) {
		mRsvTwo = rsvTwo;
	}

	public short getRsvTwo() {
		return mRsvTwo;
	}

	public byte[] getBytes() {
		ByteBuffer bb = ByteBuffer.allocate(12);
		// ByteBuffer writes big-endian, so each short is reversed first to put its low byte first;
		// for example, a type of 3 goes out as bytes 03 00.
		bb.putShort(Short.reverseBytes(mSendModlueName));
		bb.putShort(Short.reverseBytes(mRcvModlueName));
		bb.putShort(Short.reverseBytes(mMsgType));
		bb.putShort(Short.reverseBytes(mMsgLen));
		bb.putShort(Short.reverseBytes(mRsv));
		bb.putShort(Short.reverseBytes(mRsvTwo));
		return bb.array();
	}
}
