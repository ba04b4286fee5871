package com.hikvision.multiscreen.protocol.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.DeviceServiceMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoResponseMessage;
import com.hikvision.multiscreen.protocol.message.HikPipRequest;
import com.hikvision.multiscreen.protocol.message.MouseRequest;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;
import com.hikvision.multiscreen.protocol.server.CheckNetworkServer;
import com.hikvision.multiscreen.protocol.server.PushMessageHandler;
import com.hikvision.multiscreen.protocol.server.PushServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's side of a box on 127.0.0.13: service list on 8820 (the port the client asks),
 * vinput, keep-alive and push on ports of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlCenterTest {

	private static final String BOX_IP = "127.0.0.13";
	private static final int CHECK_NETWORK_PORT = 28821;
	private static final int PUSH_PORT = 28867;

	private ServerSocket serviceList;
	private DatagramSocket vinput;
	private RemoteControlCenter center = new RemoteControlCenter();

	@Before
	public void connect() throws Exception {
		vinput = new DatagramSocket(0, InetAddress.getByName(BOX_IP));
		vinput.setSoTimeout(2000);
		// Entries with non-positive ports carry the box's identity:
		// connectTakesTheBoxFromItsServiceList expects name Box, serial 123456789 and product type
		// R2 from them.
		final String services = "<Services><Service name=\"checknetwork\" port=\"" + CHECK_NETWORK_PORT
				+ "\"/><Service name=\"vinput\" port=\"" + vinput.getLocalPort()
				+ "\"/><Service name=\"pushserver\" port=\"" + PUSH_PORT
				+ "\"/><Service name=\"Box\" port=\"-1\"/><Service name=\"123456789\" port=\"-3\"/>"
				+ "<Service name=\"2\" port=\"0\"/><Service name=\"R2-100\" port=\"-5\"/></Services>";
		// Backlog 5 and bound to BOX_IP only, so the client has to dial 127.0.0.13.
		serviceList = new ServerSocket(8820, 5, InetAddress.getByName(BOX_IP));
		Thread box = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = serviceList.accept();
						// The request is read and discarded; every connection gets the same reply,
						// and then its socket is closed.
						DeviceServiceMessage.fromInputStream(new DataInputStream(socket.getInputStream()));
						DeviceServiceMessage reply = new DeviceServiceMessage(new DeviceInfo());
						reply.mType = DeviceServiceMessage.TYPE_RESPONSE;
						reply.mBody = services.getBytes("UTF-8");
						socket.getOutputStream().write(reply.getBytes());
						socket.close();
					}
				} catch (IOException closed) {
				}
			}
		};
		// As a daemon, a thread blocked in accept cannot keep the JVM alive; closing serviceList
		// in close makes accept throw, which ends the loop.
		box.setDaemon(true);
		box.start();
		// The ServerSocket is already bound, so this connection waits in its backlog even if the
		// thread has not reached accept yet.
		assertTrue(center.connectToDevice(new DeviceInfo(BOX_IP)));
	}

	@After
	public void close() throws Exception {
		center.destroy();
		serviceList.close();
		vinput.close();
	}

	private byte[] receiveVinput() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		vinput.receive(packet);
		// Cuts the 1024-byte buffer to the datagram's real length, so fromBytes sees only the
		// bytes that were sent.
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	@Test
	public void connectTakesTheBoxFromItsServiceList() {
		DeviceInfo box = center.getDeviceInfo();
		assertEquals("Box", box.getDeviceName());
		assertEquals("123456789", box.getDeviceSerialNum());
		assertEquals(DeviceInfo.DEVICE_TYPE_R2, box.getProductType());
		assertEquals(vinput.getLocalPort(), box.getService("vinput").getServicePort());
		assertTrue(center.getCheckNetworkServiceStatus());
	}

	@Test
	public void keyIsSentDownThenUp() throws Exception {
		center.getRemoteKeyboard().sendDownAndUpKeyCode(19);
		HikPipRequest down = HikPipRequest.fromBytes(receiveVinput());
		// Down and up arrive as two datagrams in that order; each receive waits up to the 2000 ms
		// timeout.
		HikPipRequest up = HikPipRequest.fromBytes(receiveVinput());
		assertEquals(2, down.getHead().getMsgType());
		// Key messages are type 2 with msgLen 22; updownState is 1 for the down message and 0 for
		// the up one.
		assertEquals(22, down.getHead().getMsgLen());
		assertEquals(19, down.getKeyValue());
		assertEquals(1, down.getUpdownState());
		assertEquals(19, up.getKeyValue());
		assertEquals(0, up.getUpdownState());
	}

	@Test
	public void mouseMoveReachesVinput() throws Exception {
		center.getRemoteMouse().sendMouseMoveEvent(256, 3.5f, -2f);
		MouseRequest move = MouseRequest.fromBytes(receiveVinput());
		// Mouse moves are type 3; the float deltas must come back exactly, so the allowed delta is
		// 0.
		assertEquals(3, move.getHead().getMsgType());
		assertEquals(256, move.mClickType);
		assertEquals(3.5f, move.mDx, 0f);
		assertEquals(-2f, move.mDy, 0f);
	}

	@Test
	public void infoRequestIsAnsweredThroughPushServer() throws Exception {
		PushServer server = new PushServer(PUSH_PORT);
		server.setMessageHandler(new PushMessageHandler() {
			@Override
			public PushMessage handle(PushMessage request) {
				HikInfoResponseMessage response = new HikInfoResponseMessage();
				PushMessageHead head = new PushMessageHead();
				head.setType(1001);
				response.setHead(head);
				// The test reads 15 back as maxVolume and expects the request's volume, 7, to come
				// back as curVolume.
				response.setInfo(15, ((HikInfoRequestMessage) request).curVolume, 2);
				return response;
			}
		});
		server.start();
		try {
			PushMessage reply = null;
			// The server binds on its own thread; a refused connection comes back as null.
			for (int i = 0; i < 30 && reply == null; i++, Thread.sleep(100)) {
				reply = center.getRemotePush().pushing(new HikInfoRequestMessage(0, 7, 0));
			}
			assertNotNull(reply);
			assertEquals(1001, reply.getHead().getType());
			assertEquals(7, ((HikInfoResponseMessage) reply).curVolume);
			assertEquals(15, ((HikInfoResponseMessage) reply).maxVolume);
		} finally {
			server.stop();
		}
	}

	@Test(timeout = 20000)
	public void keepAliveHoldsWhileEchoedAndFailsWhenThePeerStops() throws Exception {
		CheckNetworkServer echo = new CheckNetworkServer(CHECK_NETWORK_PORT);
		echo.start();
		serviceList.close(); // no rediscovery: only echoes keep the link
		final LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		center.setKeepAlivePeriod(1000);
		center.remoteKeepAliveToHost(new KeepAliveCallBack() {
			@Override
			public void handleConnectResult(boolean connect) {
				results.add(connect);
			}
		});
		// The first report comes from the initial count; the second needs echoed probes.
		assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
		assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
		echo.stop();
		Boolean result;
		// After echo.stop, TRUE reports can still arrive while missed probes add up; the loop
		// skips them and then needs FALSE, and 10 seconds with no report yields null and fails.
		do {
			result = results.poll(10, TimeUnit.SECONDS);
		} while (Boolean.TRUE.equals(result));
		assertEquals(Boolean.FALSE, result);
	}

	@Test(timeout = 20000)
	public void keepAliveWithoutCallbackGoesOnProbing() throws Exception {
		center.setKeepAlivePeriod(1000);
		// A null callback must not end probing: a socket bound on CHECK_NETWORK_PORT afterwards
		// must still receive a probe within 3 seconds.
		center.remoteKeepAliveToHost(null);
		Thread.sleep(2500); // past the tick that finds the link up
		DatagramSocket box = new DatagramSocket(CHECK_NETWORK_PORT, InetAddress.getByName(BOX_IP));
		try {
			box.setSoTimeout(3000);
			box.receive(new DatagramPacket(new byte[6], 6));
		} finally {
			box.close();
		}
	}
}
