package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the box for its application list, head type 770; the message has no body.
 */
public class AppListRequestMessage extends PushMessage {

	public AppListRequestMessage() {
		PushMessageHead phHead = new PushMessageHead();
		phHead.setType(770);
		setHead(phHead);
	}

	@Override
	public void sendBody(DataOutputStream out) throws IOException {
	}

	@Override
	public void readBody(DataInputStream in) throws IOException {
	}

	@Override
	public byte[] getBytes() {
		return null;
	}
}
