/*
 * Carries volume range and security state as three big-endian ints, maxVolume, curVolume and
 * curSecurity, in the same order in readBody, sendBody, getBytes and setInfo. Unlike the request
 * message, its constructor sets no head.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HikInfoResponseMessage extends PushMessage {
	public static final int SECURITY_MODE_HOME_GUARD = 0;
	public static final int SECURITY_MODE_OUTSIED_GUARD = 1;
	public static final int SECURITY_MODE_NOGUARD = 2;
	/**
	 * Each stays -1 until filled by setInfo or readBody.
	 */
	public int maxVolume = -1;
	public int curVolume = -1;
	public int curSecurity = -1;

	private String mAppName;

	public HikInfoResponseMessage() {

	}


	public String getApplicationName() {
		return mAppName;
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
		this.maxVolume = in.readInt();
		this.curVolume = in.readInt();
		this.curSecurity = in.readInt();

	}

	@Override
	public void sendBody(DataOutputStream out) throws IOException {
		out.writeInt(this.maxVolume);
		out.writeInt(this.curVolume);
		out.writeInt(this.curSecurity);
		out.flush();
	}
	
	public void setInfo(int maxVolume, int curVolume, int curSecurity) {
		this.maxVolume = maxVolume;
		this.curVolume = curVolume;
		this.curSecurity = curSecurity;
	}

	/**
	 * Body only, 12 bytes; no head bytes are included.
	 */
	@Override
	public byte[] getBytes() {
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(maxVolume);
		bb.putInt(curVolume);
		bb.putInt(curSecurity);
		return bb.array();
	}
}
