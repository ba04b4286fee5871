/*
 * Builds and parses a key event with message type 600 from module 1 to module 2, carrying a key
 * code and up/down state after the head. Multi-byte fields are little-endian on the wire, so each
 * value is byte-reversed before the big-endian ByteBuffer writes it or after DataInputStream reads
 * it. getBytes and fromBytes must keep the same field order.
 */
package com.hikvision.multiscreen.protocol.message;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HikPipRequest extends Request {

	/**
	 * Total frame length written into the head; getBytes uses it as the buffer size.
	 */
	private static final short KEYBOARD_MESSAGE_LENGTH = 22;
	public HikPipRequest() {
		
	}
	
	public HikPipRequest(int keyValue, short updownState) {
		Log.e("pip", " HikPipRequest  key == " + keyValue + "  state  " + updownState);
		setCurKeyValue(keyValue);
		setUpdownState(updownState);
		head.setMsgType((short) 600);
		head.setSendModlueName((short) 1);
		head.setRcvModlueName((short) 2);
		head.setMsgLen(KEYBOARD_MESSAGE_LENGTH);
		head.setRsv((short) 0);
		head.setRsvTwo((short) 0);
	}

	public void setCurKeyValue(int keycode) {
		mKeyValue = keycode;
	}
	
	public void setUpdownState(short type) {
		mUpdownState = type;
	}

	public int getKeyValue() {
		return mKeyValue;
	}

	public short getUpdownState() {
		return mUpdownState;
	}

	@Override
	public byte[] getBytes() {
		// Sized from the head's length, 22 via the constructor; head bytes plus 6 field bytes must
		// fit or put throws BufferOverflowException, and unused tail bytes stay zero.
		ByteBuffer bb = ByteBuffer.allocate(head.getMsgLen());
		byte[] bytes = new byte[head.getMsgLen()];
		bb.put(head.getBytes());
		// Key 0x01020304 is written as bytes 04 03 02 01.
		bb.putInt(Integer.reverseBytes(getKeyValue()));
		bb.putShort(Short.reverseBytes(getUpdownState()));
		if (bb != null && bytes != null) {
			((Buffer) bb).rewind();
			bb.get(bytes, 0, bytes.length);
			((Buffer) bb).clear();
		}
		return bytes;
	}
	
	/**
	 * Reads six little-endian shorts for the head, then a little-endian int key and short state,
	 * 18 bytes in all; a shorter array raises EOFException, which is printed, and the request
	 * comes back holding only the fields read so far.
	 */
	public static HikPipRequest fromBytes(byte[] bytes) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		HikPipRequest request = new HikPipRequest();
		try {
			request.head.setSendModlueName(Short.reverseBytes(in.readShort()));
			request.head.setRcvModlueName(Short.reverseBytes(in.readShort()));
			request.head.setMsgType(Short.reverseBytes(in.readShort()));
			request.head.setMsgLen(Short.reverseBytes(in.readShort()));
			request.head.setRsv(Short.reverseBytes(in.readShort()));
			request.head.setRsvTwo(Short.reverseBytes(in.readShort()));
			
			request.setCurKeyValue(Integer.reverseBytes(in.readInt()));
			request.setUpdownState(Short.reverseBytes(in.readShort()));
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return request;
	}

	public int mKeyValue = 0;
	public short mUpdownState = 0;
}
