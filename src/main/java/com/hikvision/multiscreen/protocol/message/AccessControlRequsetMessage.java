/*
 * Push message whose head type is 1004 and whose body is the single int accessControlType.
 * sendBody writes it, readBody reads it, and getBytes returns the same four bytes. Each RET_
 * action id equals its counterpart plus one, for example 0x1200 and 0x1201.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AccessControlRequsetMessage extends PushMessage {

	public static final int ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY = 0x1200;
    public static final int ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_PHONE = 0X1220;
    public static final int ACTION_ID_ACCESS_CONTROLLER_LEAVE_NOTIFY_BY_STB =  0X1230;
    public static final int ACTION_ID_ACCESS_CONTROLLER_ERROR = -1;
    public static final int ACTION_ID_ACCESS_CONTROLLER_RET_ACCESS_NOTIFY = 0x1201;
	public static final int ACTION_ID_ACCESS_CONTROLLER_RET_BYE_FOR_REAVE = 0X1211;
    public static final int ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_PHONE = 0X1221;
    public static final int ACTION_ID_ACCESS_CONTROLLER_BYE_FOR_REAVE = 0X1210;
    public static final int ACTION_ID_ACCESS_CONTROLLER_RET_LEAVE_NOTIFY_BY_STB =  0X1231;
	/**
	 * mCommand and askIP are kept on the object only; neither is part of the body.
	 */
	private String mCommand;
	/**
	 * Starts at -1, the same value as ACTION_ID_ACCESS_CONTROLLER_ERROR, until set or read from a
	 * stream.
	 */
	public int accessControlType = -1;
	public String askIP = null;
	
	public AccessControlRequsetMessage() {
		PushMessageHead phHead = new PushMessageHead();
		phHead.setType(1004);
		setHead(phHead);
	}
	
	public String getCommand() {
		return mCommand;
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
		accessControlType = in.readInt();
	}

	@Override
	public void sendBody(DataOutputStream out) throws IOException {
		out.writeInt(accessControlType);
	}

	public void setCommand(String command) {
		mCommand = command;
	}

	@Override
	public byte[] getBytes() {
		// ByteBuffer defaults to big-endian, like DataOutputStream.writeInt, so 0x1200 becomes
		// bytes 00 00 12 00 here just as in sendBody.
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(accessControlType);
		return b.array();
	}
}
