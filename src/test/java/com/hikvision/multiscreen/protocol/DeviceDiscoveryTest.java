package com.hikvision.multiscreen.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.hikvision.sysmanage.HikFirmWareManage;
import android.os.Build;

import com.hikvision.multiscreen.protocol.message.MulticastMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.firmware.ShadowHikFirmWareManage;

/**
 * The box's discovery responder on a unicast loopback address, asked from 127.0.0.2 (not one of
 * this host's interface addresses), and its service list server on 8820.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {

	private static final int DISCOVERY_PORT = 22012;

	/**
	 * JUnit builds a new instance for each test method, so each test gets a fresh box, stopped by
	 * stopBox.
	 */
	private DeviceDiscovery box = new DeviceDiscovery("Living room", "2", RuntimeEnvironment.getApplication());

	@After
	public void stopBox() {
		box.stopDiscoverServer();
	}

	@Test(timeout = 20000)
	public void boxAnswersDeviceIpRequestAndServiceList() throws Exception {
		InetAddress boxAddress = InetAddress.getByName("127.0.0.1");
		box.restartDiscoveryServer(boxAddress, DISCOVERY_PORT);

		MulticastMessage request = new MulticastMessage();
		request.mRequestId = 7L;
		request.mType = MulticastMessage.TYPE_REQUEST;
		request.mBody = "getDeviceIp".getBytes("UTF-8");
		byte[] data = request.getBytes();
		DatagramSocket phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
		DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
		try {
			phone.setSoTimeout(300);
			// The responder binds on its own thread: ask until it answers.
			for (int tries = 0;; tries++) {
				phone.send(new DatagramPacket(data, data.length, boxAddress, DISCOVERY_PORT));
				try {
					phone.receive(reply);
					break;
				} catch (SocketTimeoutException e) {
					// With a 300 ms receive timeout and 21 sends (tries 0 to 20), the test gives
					// up after about 6.3 seconds of silence and rethrows the timeout.
					if (tries == 20) {
						throw e;
					}
				}
			}
		} finally {
			phone.close();
		}
		MulticastMessage answer = MulticastMessage.fromByteArray(reply.getData());
		assertEquals(MulticastMessage.TYPE_RESPONSE, answer.mType);
		assertEquals(7L, answer.mRequestId);
		assertEquals(ShadowHikFirmWareManage.PRODUCT_TYPE, new String(answer.mBody, "UTF-8"));
		// Example: box name Living room, model M and serial S give the name Living room/M/S.
		assertEquals("Living room/" + Build.MODEL + "/" + ShadowHikFirmWareManage.SERIAL, answer.mDeviceName);

		DeviceInfo listed = null;
		// The list server may not be up yet: up to 20 attempts, sleeping 100 ms after each, until
		// getDeviceService returns a non-null DeviceInfo.
		for (int tries = 0; listed == null && tries < 20; tries++, Thread.sleep(100)) {
			listed = new DeviceServiceDiscovery(1000).getDeviceService("127.0.0.1");
		}
		assertNotNull(listed);
		assertEquals("Living room", listed.getDeviceName());
		assertEquals(ShadowHikFirmWareManage.PRODUCT_TYPE, listed.getDeviceType());
		assertEquals(ShadowHikFirmWareManage.SERIAL, listed.getDeviceSerialNum());
		assertEquals("2", listed.getVersionCode());
		assertEquals(Build.MODEL, listed.getProductVersion());
		assertEquals(8822, listed.getService("vinput").getServicePort());
		// support_defense is read through the same port field as real services; the test expects 3
		// there.
		assertEquals(3, listed.getService("support_defense").getServicePort());
	}

	/** A box whose serial holds letters. */
	@Implements(HikFirmWareManage.class)
	public static class LetterSerial extends ShadowHikFirmWareManage {
		/**
		 * Overrides only readSerialNum; the other reads keep ShadowHikFirmWareManage's values.
		 */
		@Implementation
		protected String readSerialNum() {
			return "0123456789AB";
		}
	}

	@Test(timeout = 20000)
	@Config(shadows = LetterSerial.class)
	public void serviceListWithALetterSerialIsRead() throws Exception {
		box.restartDiscoveryServer(InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT);
		DeviceInfo listed = null;
		for (int tries = 0; listed == null && tries < 20; tries++, Thread.sleep(100)) {
			listed = new DeviceServiceDiscovery(1000).getDeviceService("127.0.0.1");
		}
		assertEquals("Living room", listed.getDeviceName());
		// A serial of digits and letters must come through the service list unchanged.
		assertEquals("0123456789AB", listed.getDeviceSerialNum());
	}

	@Test(timeout = 20000)
	public void serviceListServerEndsWhenItsPortIsBusy() throws Exception {
		// Holding 8820 first makes the list server's bind fail; 500 ms later isAliveServer must be
		// false, so its thread has ended.
		ServerSocket busy = new ServerSocket(8820);
		DeviceServiceDiscovery server = new DeviceServiceDiscovery(1000);
		try {
			server.startServiceDiscoveryServer();
			Thread.sleep(500);
			assertFalse(server.isAliveServer());
		} finally {
			server.stopDiscoverServer();
			// Closed in finally, so 8820 is free again for the other tests.
			busy.close();
		}
	}
}
