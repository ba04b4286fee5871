/*
 * Starts a CheckNetworkServer on UDP 38821 with client tag 3 and service tag 9. It sends a
 * CheckNetworkRequest probe with tag 3 and value 42, and expects back exactly the bytes of a
 * request with tag 9 and the same 42.
 */
package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertArrayEquals;

import com.hikvision.multiscreen.protocol.message.CheckNetworkRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckNetworkServerTest {

	private static final int PORT = 38821;

	/**
	 * A fresh server per test; stop runs after every test, even one that fails.
	 */
	private CheckNetworkServer server = new CheckNetworkServer(PORT);

	@After
	public void stop() {
		server.stop();
	}

	@Test(timeout = 15000)
	public void probeWithClientTagComesBackWithServiceTag() throws Exception {
		server.setClientTag((short) 3);
		server.setServiceTag((short) 9);
		server.start();
		DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			phone.setSoTimeout(300);
			byte[] probe = new CheckNetworkRequest((short) 3, 42).getData();
			DatagramPacket echo = new DatagramPacket(new byte[16], 16);
			// The server binds on its own thread: probe until it answers.
			for (int tries = 0;; tries++) {
				phone.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), PORT));
				try {
					phone.receive(echo);
					break;
				} catch (SocketTimeoutException e) {
					// 21 probes at 300 ms each, about 6.3 seconds in all, before the timeout is
					// rethrown.
					if (tries == 20) {
						throw e;
					}
				}
			}
			assertArrayEquals(new CheckNetworkRequest((short) 9, 42).getData(),
					Arrays.copyOf(echo.getData(), echo.getLength()));
		} finally {
			phone.close();
		}
	}
}
