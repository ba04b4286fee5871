package com.hikvision.multiscreen.protocol.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Mouse event, type 3: click type, then dx and dy as floats, all little-endian like
 * HikPipRequest.
 */
public class MouseRequest extends Request {

	/**
	 * 12-byte head + 4-byte click type + two 4-byte floats.
	 */
	private static final short MOUSE_MESSAGE_LENGTH = 24;

	public int mClickType = 0;
	public float mDx = 0;
	public float mDy = 0;

	public MouseRequest() {
	}

	public MouseRequest(int clickType, float dx, float dy) {
		mClickType = clickType;
		mDx = dx;
		mDy = dy;
		head.setMsgType((short) 3);
		head.setSendModlueName((short) 1);
		head.setRcvModlueName((short) 2);
		head.setMsgLen(MOUSE_MESSAGE_LENGTH);
		head.setRsv((short) 0);
		head.setRsvTwo((short) 0);
	}

	@Override
	public byte[] getBytes() {
		ByteBuffer bb = ByteBuffer.allocate(MOUSE_MESSAGE_LENGTH);
		bb.put(head.getBytes());
		bb.putInt(Integer.reverseBytes(mClickType));
		bb.putInt(Integer.reverseBytes(Float.floatToIntBits(mDx)));
		bb.putInt(Integer.reverseBytes(Float.floatToIntBits(mDy)));
		return bb.array();
	}

	/**
	 * Input shorter than 24 bytes is logged and yields the fields read so far, the rest at
	 * defaults.
	 */
	public static MouseRequest fromBytes(byte[] bytes) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		MouseRequest request = new MouseRequest();
		try {
			request.head.setSendModlueName(Short.reverseBytes(in.readShort()));
			request.head.setRcvModlueName(Short.reverseBytes(in.readShort()));
			request.head.setMsgType(Short.reverseBytes(in.readShort()));
			request.head.setMsgLen(Short.reverseBytes(in.readShort()));
			request.head.setRsv(Short.reverseBytes(in.readShort()));
			request.head.setRsvTwo(Short.reverseBytes(in.readShort()));

			request.mClickType = Integer.reverseBytes(in.readInt());
			request.mDx = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
			request.mDy = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return request;
	}
}
