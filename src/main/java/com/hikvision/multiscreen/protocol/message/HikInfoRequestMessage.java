/*
 * Carries a volume or mode request as a push message with head type 1000, whose body is three
 * big-endian ints: requestType, curVolume, mode. readBody, sendBody and getBytes use that same
 * order, so a change to one must be matched in all three.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HikInfoRequestMessage extends PushMessage {
	public static final int INFO_RQUEST_SET_VOLUME = 0;
	public static final int INFO_RQUEST_SET_MODE = 1;
	public static final int INFO_RQUEST_GET = 2;
	/**
	 * Each stays -1 until set by the three-argument constructor or by readBody.
	 */
	public int requestType = -1;
	public int curVolume = -1;
	public int mode = -1;
	/**
	 * Held with the message but not written by sendBody or getBytes.
	 */
	private String mCommand;

	public HikInfoRequestMessage() {
		PushMessageHead head = new PushMessageHead();
		head.setType(1000);
		setHead(head);
	}
	
	public HikInfoRequestMessage(int type, int curVol, int mode) {
		PushMessageHead head = new PushMessageHead();
		head.setType(1000);
		setHead(head);
		this.requestType = type;
		this.curVolume = curVol;
		this.mode = mode;
	}


	public String getCommand() {
		return mCommand;
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
		this.requestType = in.readInt();
		this.curVolume = in.readInt();
		this.mode = in.readInt();

	}

	@Override
	public void sendBody(DataOutputStream out) throws IOException {
		out.writeInt(this.requestType);
		out.writeInt(this.curVolume);
		out.writeInt(this.mode);
		out.flush();
	}

	public void setCommand(String command) {
		mCommand = command;
	}

	/**
	 * Returns only the 12-byte body, without the head set in the constructors.
	 */
	@Override
	public byte[] getBytes() {
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(requestType);
		bb.putInt(curVolume);
		bb.putInt(mode);
		return bb.array();
	}
}
