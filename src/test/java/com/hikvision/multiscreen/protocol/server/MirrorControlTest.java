package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * The box's mirror control on its port 8889, driven by a client on 127.0.0.2. The mirror library
 * is the stand-in's; the server's state shows what it did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorControlTest.CountingMirror.class)
public class MirrorControlTest {

	/** The mirror library, counting how often the mirror is started. */
	@Implements(value = MirrorServer.class, isInAndroidSdk = false)
	public static class CountingMirror {
		static int starts;

		@Implementation
		protected int mirrorStart(String address, String port) {
			starts++;
			return 0;
		}
	}

	private static final int MIRROR_PORT = 8889;
	private static final int STOP = 88890;
	private static final int START = 88891;
	private static final int KEEPALIVE = 88893;
	private static final int REFRESH = 88894;

	private MirrorServer box = new MirrorServer();
	private DatagramSocket client;

	@After
	public void stop() {
		box.stop();
		client.close();
	}

	private void send(int command) throws Exception {
		byte[] data = ByteBuffer.allocate(4).putInt(command).array();
		client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), MIRROR_PORT));
	}

	private boolean refreshed() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MultiScreen")) {
			if (item.msg.equals("Mirror Refresh!" + REFRESH)) {
				return true;
			}
		}
		return false;
	}

	/** The server opens its socket anew for each read: send until the state shows it. */
	private void sendUntilRunning(int command, boolean running) throws Exception {
		for (int tries = 0; box.mirrorrunflag != running && tries < 40; tries++) {
			send(command);
			Thread.sleep(100);
		}
		assertEquals(running, box.mirrorrunflag);
	}

	@Test(timeout = 30000)
	public void startRefreshFpsStopAndKeepAliveAreActedOn() throws Exception {
		client = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
		box.start();

		CountingMirror.starts = 0;
		sendUntilRunning(START, true);
		assertEquals("127.0.0.2", box.mPreMirrorClientIp);
		// The mirroring client's keep-alives leave the running mirror as it is.
		for (int i = 0; i < 15; i++) {
			send(KEEPALIVE);
			Thread.sleep(100);
		}
		assertEquals(1, CountingMirror.starts);

		for (int tries = 0; !refreshed() && tries < 40; tries++) {
			send(REFRESH);
			Thread.sleep(100);
		}
		assertTrue(refreshed());

		send(10); // frames per second
		sendUntilRunning(STOP, false);
		sendUntilRunning(KEEPALIVE, true);

		box.stop();
		assertFalse(box.mirrorrunflag);
	}
}
