/*
 * Encodes and decodes a multicast message as a big-endian layout: a 16-byte header holding the
 * request ID (8 bytes), then type and reserve (4 each), followed by a 4-byte body length and, only
 * when a body exists, the body plus a length-prefixed device name. getBytes writes this layout and
 * fromByteArray reads it into a new instance.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MulticastMessage {
	
	/**
	 * 消息类型--请求
	 */
	public static int TYPE_REQUEST = 1;
	
	/**
	 * 消息类型--相应
	 */
	public static int TYPE_RESPONSE = 2;
	
	/** 消息头的长度*/
    private static int MESSAGE_HEAD_SIZE = 16;
    
    /**
	 * 消息的最大长度
	 */
	public static final int MAX_LENGTH = 2 * 1024;

	/**
	 * 请求ID
	 */
	public long mRequestId = 0;
	
	/**
	 * 消息类型
	 */
	public int mType = 0;
	
	/**
	 * 保留字段
	 */
	public int mReserve = 0;
	
	public String mDeviceName = "R2";
	public byte[] mByteArrayDeviceName;
	
	public String mProductVersion = "R2";
	public byte[] mByteArrayProductVersion;
	
	public String mSerialNum = "000000000";
	public byte[] mByteSeialNum;
	
	/**
	 * 消息体
	 */
	public byte[] mBody;

	/**
	 * 获取发送消息的字节数据
	 * @return 消息的字节数据
	 */
	public byte[] getBytes() {
		ByteBuffer bpData = null;
		ByteBuffer bpMessage = ByteBuffer.allocate(MESSAGE_HEAD_SIZE);
        bpMessage.putLong(mRequestId);
        bpMessage.putInt(mType);
        bpMessage.putInt(mReserve);
        
		if (mBody != null) {
			// Example: a 3-byte body with device name "R2" gives 16 + 4 + 3 + 4 + 2 = 29 bytes.
			int size = MESSAGE_HEAD_SIZE + 4 + mBody.length + 4
					+ mDeviceName.getBytes().length;
			bpData = ByteBuffer.allocate(size);
			bpData.put(bpMessage.array());
			bpData.putInt(mBody.length);
			bpData.put(mBody);
			bpData.putInt(mDeviceName.getBytes().length);
			bpData.put(mDeviceName.getBytes());
		}else {
			// With no body, the zero length ends the message and no device name is written.
			int size = MESSAGE_HEAD_SIZE + 4;
			bpData = ByteBuffer.allocate(size);
			bpData.put(bpMessage.array());
			bpData.putInt(0);
		}
		
		return bpData.array();
	}

	/**
	 * 将接收到的字节转成消息对象
	 * @param byteData 字节
	 * @return 消息对象
	 */
	public static MulticastMessage fromByteArray(byte[] byteData)
			throws IOException {
		MulticastMessage message = new MulticastMessage();
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(
				byteData));
		// A byte array shorter than the header makes these reads throw EOFException.
		message.mRequestId = input.readLong();
		message.mType = input.readInt();
		message.mReserve = input.readInt();
		int length = input.readInt();
		if (length > 0) {
			// Comparing the declared length with the bytes left makes a bad length fail with
			// EOFException instead of a short read.
			if (length > input.available()) {
				throw new EOFException();
			}
			message.mBody = new byte[length];
			input.read(message.mBody);
			
			length = input.readInt();
			// The name is read only after a body; a name length of zero or less leaves mDeviceName
			// at its default.
			if (length > 0) {
				if (length > input.available()) {
					throw new EOFException();
				}
				message.mByteArrayDeviceName = new byte[length];
				input.read(message.mByteArrayDeviceName);
				message.mDeviceName = new String(message.mByteArrayDeviceName, "UTF-8");
			}else {
				message.mByteArrayDeviceName = null;
			}
			
		}else {
			message.mBody = null;
		}

		return message;
	}
}
