package com.hikvision.multiscreen.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The box's application list, head type 771. Body: the count, then each name as its UTF-8
 * length and bytes, big-endian.
 */
public class AppListResponseMessage extends PushMessage {

	private ArrayList<String> mAppList = new ArrayList<String>();

	@Override
	public void sendBody(DataOutputStream out) throws IOException {
		out.writeInt(mAppList.size());
		for (String app : mAppList) {
			byte[] data = app.getBytes("UTF-8");
			out.writeInt(data.length);
			out.write(data);
		}
		out.flush();
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
		mAppList.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			mAppList.add(new String(data, "UTF-8"));
		}
	}

	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			sendBody(new DataOutputStream(bytes));
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		return bytes.toByteArray();
	}
}
