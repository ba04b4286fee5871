package com.selnelor.multiscreen.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hikvision.multiscreen.protocol.DeviceDiscoveryListener;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.MulticastMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Discovery on loopback: the group is a unicast address, the other host sits on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {

	/**
	 * Both UDP tests bind this port, which works only because close() frees it between them.
	 */
	private static final int PORT = 28012;
	private static final int SERVICE_PORT = 28820;

	/**
	 * Null unless the test started a responder; close() checks before stopping it.
	 */
	private DeviceDiscovery box;
	private DatagramSocket other;

	@After
	public void close() {
		// Each test sets a different subset of the fields (the TCP test sets neither), so both are
		// checked for null.
		if (box != null) {
			box.stopDiscoverServer();
		}
		if (other != null) {
			other.close();
		}
	}

	/**
	 * The id is carried into the reply unchanged, which lets the responder test match its answer
	 * (42).
	 */
	private static MulticastMessage ipRequest(long id) throws Exception {
		MulticastMessage request = new MulticastMessage();
		request.mRequestId = id;
		request.mType = MulticastMessage.TYPE_REQUEST;
		request.mBody = "getDeviceIp".getBytes("UTF-8");
		return request;
	}

	@Test(timeout = 10000)
	public void clientListsTheBoxThatAnswers() throws Exception {
		// Created unbound so SO_REUSEADDR can be set before binding, letting PORT be rebound right
		// after an earlier socket on it was closed.
		other = new DatagramSocket(null);
		other.setReuseAddress(true);
		other.bind(new InetSocketAddress("127.0.0.2", PORT));
		// Turns each request into a response by changing only the type and name, so the id and
		// body go back as sent; it ends when close() closes the socket and receive throws.
		Thread answering = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
						other.receive(packet);
						MulticastMessage reply = MulticastMessage.fromByteArray(packet.getData());
						reply.mType = MulticastMessage.TYPE_RESPONSE;
						reply.mDeviceName = "Box";
						byte[] data = reply.getBytes();
						other.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
					}
				} catch (Exception closed) {
				}
			}
		};
		// As a daemon, the thread left blocked in receive cannot keep the JVM alive.
		answering.setDaemon(true);
		answering.start();

		DeviceDiscovery client = new DeviceDiscovery();
		client.setReceiveTimeout(1000);
		// The listener may run on another thread, so events go through a blocking queue the test
		// thread can wait on.
		final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		client.addListerner(new DeviceDiscoveryListener() {
			@Override
			public void notify(int event) {
				events.add(event);
			}
		});
		client.postRequest(InetAddress.getByName("127.0.0.2"), PORT, ipRequest(0));
		Integer event;
		// Waits until EVENT_STOP_DISCOVERY arrives or 5 s pass without any event; in both cases
		// the list is read next, so a stalled client fails the size check instead of hanging.
		do {
			event = events.poll(5, TimeUnit.SECONDS);
		} while (event != null && event != DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);

		ArrayList<DeviceInfo> devices = client.getDeviceList();
		assertEquals(1, devices.size());
		assertEquals("127.0.0.2", devices.get(0).getDeviceIP());
		assertEquals("Box", devices.get(0).getDeviceName());
	}

	@Test(timeout = 10000)
	public void responderAnswersAnotherHostWithItsName() throws Exception {
		box = new DeviceDiscovery("Box");
		box.restartDiscoveryServer(InetAddress.getByName("127.0.0.1"), PORT);
		other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
		// With a 200 ms wait and i running from 0 to 20, there are at most 21 tries, about 4.2 s,
		// which is inside the 10 s test limit.
		other.setSoTimeout(200);
		byte[] data = ipRequest(42).getBytes();
		DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
		// The responder binds on its own thread: ask until it answers.
		for (int i = 0; ; i++) {
			other.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), PORT));
			try {
				other.receive(reply);
				break;
			} catch (SocketTimeoutException notYet) {
				if (i == 20) {
					throw notYet;
				}
			}
		}
		// The reply must keep the id (42) and the body of the request, with only the type and name
		// changed.
		MulticastMessage answer = MulticastMessage.fromByteArray(reply.getData());
		assertEquals(MulticastMessage.TYPE_RESPONSE, answer.mType);
		assertEquals(42, answer.mRequestId);
		assertEquals("getDeviceIp", new String(answer.mBody, "UTF-8"));
		assertEquals("Box", answer.mDeviceName);
	}

	@Test(timeout = 10000)
	public void serviceListIsFetchedOverTcp() throws Exception {
		DeviceServiceDiscovery server = new DeviceServiceDiscovery("Box", 1000);
		// Server and client are set to the same port; nothing else tells the client where to
		// connect.
		server.setServiceDiscoveryPort(SERVICE_PORT);
		server.startServiceDiscoveryServer();
		DeviceServiceDiscovery client = new DeviceServiceDiscovery(1000);
		client.setServiceDiscoveryPort(SERVICE_PORT);
		DeviceInfo info = null;
		try {
			// The server binds on its own thread; a refused connection gives null.
			for (int i = 0; i < 30 && info == null; i++, Thread.sleep(100)) {
				info = client.getDeviceService("127.0.0.1");
			}
		} finally {
			// Stopped before the assertions so the port is released even when they fail.
			server.stopDiscoverServer();
		}
		assertNotNull(info);
		assertEquals("Box", info.getDeviceName());
		// These ports are fixed expected values, not derived from SERVICE_PORT.
		assertEquals(8821, info.getService("checknetwork").getServicePort());
		assertEquals(8822, info.getService("vinput").getServicePort());
		assertEquals(8867, info.getService("pushserver").getServicePort());
	}
}
