package com.selnelor.multiscreen.protocol.server;

import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the box's native vinput library (vinput_jni) behind VinputServer: keeps each
 * message the server hands to it, for a test to read back.
 */
@Implements(value = VinputServer.class, isInAndroidSdk = false)
public class ShadowVinputServer {

	public static final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

	@Implementation
	protected int vinput_send(byte[] recvData) {
		sent.add(recvData.clone());
		return 0;
	}
}
