package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Asks the box to launch an application, head type 772. Body: the application name as its UTF-8
 * length and bytes, big-endian; length 0 stands for no name.
 */
public class AppLaunchMessage extends PushMessage {

	private String mAppName = null;

	public AppLaunchMessage() {
		PushMessageHead phHead = new PushMessageHead();
		phHead.setType(772);
		setHead(phHead);
	}

	@Override
	public void sendBody(DataOutputStream out) throws IOException {
		out.write(getBytes());
		out.flush();
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len > 0) {
			byte[] data = new byte[len];
			in.readFully(data);
			mAppName = new String(data, "UTF-8");
		} else {
			mAppName = null;
		}
	}

	@Override
	public byte[] getBytes() {
		byte[] data = new byte[0];
		try {
			if (mAppName != null) {
				data = mAppName.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
	}
}
