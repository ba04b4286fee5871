/*
 * Runs the box-side servers over loopback: PushServer over HTTP with a custom handler,
 * CheckNetworkServer over UDP with a service tag, VinputServer with its native call shadowed by
 * ShadowVinputServer, two AccessControllers talking over HTTP, and the VIme reply builders. Each
 * server binds on its own thread, so the network tests send repeatedly until something arrives,
 * and every server is stopped in finally so its port is free for later tests.
 */
package com.selnelor.multiscreen.protocol.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hikvision.multiscreen.http.HiHttpClient;
import com.hikvision.multiscreen.http.HiHttpResponse;
import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;
import com.hikvision.multiscreen.protocol.message.CheckNetworkRequest;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.remote.AccessControlActionListener;
import com.hikvision.multiscreen.protocol.server.IPushMessageHandler;
import com.hikvision.multiscreen.protocol.utils.SaxXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.SAXException;

/**
 * The copy's box-side servers on loopback, each on a port of its own (access control on its
 * fixed 8025).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxServersTest {

	/**
	 * A separate port for each server keeps the tests from colliding.
	 */
	private static final int CHECK_NETWORK_PORT = 28931;
	private static final int VINPUT_PORT = 28932;
	private static final int PUSH_PORT = 28967;

	private static Action parse(String xml) throws Exception {
		return new SaxXmlUtil().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test(timeout = 10000)
	public void pushServerAnswersWithTheHandlersReplyOrTheDefault() throws Exception {
		PushServer server = new PushServer(PUSH_PORT);
		// handle returns null, so only handleByteArray shapes replies: it adds 1 to the id and
		// prefixes "ret" to the name, so 0x302 "play" becomes 0x303 "retplay".
		server.setMessageHandler(new IPushMessageHandler() {
			@Override
			public PushMessage handle(PushMessage request) {
				return null;
			}

			@Override
			public String handleByteArray(byte[] data)
					throws ParserConfigurationException, SAXException, IOException {
				// Non-XML input such as "play" makes this parse throw, which the last assertion
				// expects to produce the default answer.
				Action request = new SaxXmlUtil().parse(new ByteArrayInputStream(data));
				return "<action id=\"" + (request.getId() + 1) + "\"><name>ret" + request.getName()
						+ "</name></action>";
			}
		});
		server.start();
		try {
			HiHttpClient client = new HiHttpClient("127.0.0.1", PUSH_PORT, 2000);
			HiHttpResponse reply = client.sendRequest("<action id=\"0x302\"><name>play</name></action>");
			assertEquals(200, reply.getStatusCode());
			Action answer = parse(reply.getResponseMessage());
			assertEquals(0x303, answer.getId());
			assertEquals("retplay", answer.getName());
			// A message the handler cannot read gets the default answer.
			assertEquals("defaultResponse", parse(client.sendRequest("play").getResponseMessage()).getName());
		} finally {
			server.stop();
		}
	}

	@Test(timeout = 10000)
	public void checkNetworkEchoesTheClientTagAsTheServiceTag() throws Exception {
		CheckNetworkServer server = new CheckNetworkServer(CHECK_NETWORK_PORT);
		server.setServiceTag((short) 7);
		server.start();
		DatagramSocket phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		phone.setSoTimeout(200);
		// The stranger carries tag 3 and value 1, the probe tag 1 and value 2; only one of them is
		// expected to be echoed.
		byte[] stranger = new CheckNetworkRequest((short) 3, 1).getData();
		byte[] probe = new CheckNetworkRequest((short) 1, 2).getData();
		// Six bytes hold one short and one int, matching the reads below.
		DatagramPacket echo = new DatagramPacket(new byte[6], 6);
		try {
			// The server binds on its own thread: probe until it answers.
			for (int i = 0; ; i++) {
				// The stranger goes out first each round, so if it were echoed it would arrive
				// first and fail the int check.
				phone.send(new DatagramPacket(stranger, 6, InetAddress.getByName("127.0.0.1"), CHECK_NETWORK_PORT));
				phone.send(new DatagramPacket(probe, 6, InetAddress.getByName("127.0.0.1"), CHECK_NETWORK_PORT));
				try {
					phone.receive(echo);
					break;
				} catch (SocketTimeoutException notYet) {
					if (i == 20) {
						throw notYet;
					}
				}
			}
		} finally {
			server.stop();
			phone.close();
		}
		// ByteBuffer reads big-endian by default: the short must be the server's tag 7, not the
		// client's 1.
		ByteBuffer reply = ByteBuffer.wrap(echo.getData());
		assertEquals(7, reply.getShort());
		assertEquals(2, reply.getInt()); // the stranger's tag got no echo
	}

	@Test(timeout = 10000)
	@Config(shadows = ShadowVinputServer.class)
	public void vinputHandsEachDatagramToTheNativeLayer() throws Exception {
		// The shadow's queue is static, so it is emptied first to drop bytes left from an earlier
		// test.
		ShadowVinputServer.sent.clear();
		VinputServer server = new VinputServer(VINPUT_PORT);
		server.start();
		DatagramSocket phone = new DatagramSocket();
		byte[] key = {2, 0, 3, 0, 2, 0, 22, 0, 0, 0, 0, 0, 19, 0, 0, 0};
		byte[] passed = null;
		try {
			// At most 30 sends, each followed by a wait of up to 100 ms; the loop ends when the
			// shadow records bytes.
			for (int i = 0; i < 30 && passed == null; i++) {
				phone.send(new DatagramPacket(key, key.length, InetAddress.getByName("127.0.0.1"), VINPUT_PORT));
				passed = ShadowVinputServer.sent.poll(100, TimeUnit.MILLISECONDS);
			}
		} finally {
			server.stop();
			phone.close();
		}
		assertNotNull(passed);
		// The bytes must reach the native layer unchanged.
		assertArrayEquals(key, passed);
	}

	@Test(timeout = 10000)
	public void accessNotifyIsAnsweredByThePeersListener() throws Exception {
		// A one-element array lets the anonymous listener hand the request back to the test.
		final Action[] seen = new Action[1];
		AccessController peer = new AccessController();
		peer.setActionListener(new AccessControlActionListener() {
			@Override
			public Action onRequestAction(Action request) {
				seen[0] = request;
				Action answer = new Action(4609, "retAccessNotify");
				Argument argument = new Argument();
				argument.addArgumentValue(new ArgumentValue("result", "int", Integer.valueOf(1)));
				answer.addArgument(argument);
				return answer;
			}
		});
		// The peer listens on the fixed port; the notifier is given only the host IP.
		peer.startHttpServer(AccessController.ACCESS_CONTROL_STB_PORT);
		AccessController notifier = new AccessController();
		notifier.setRemoteHostIp("127.0.0.1");
		Action result;
		try {
			result = notifier.sendAccessNotify("127.0.0.9");
		} finally {
			peer.stopHttpServer();
		}
		assertEquals("accessNotify", seen[0].getName());
		assertEquals("127.0.0.9", seen[0].getArgument(0).getArgumentValue(0).getVaule());
		assertEquals("retAccessNotify", result.getName());
		// The listener set the result to 1, but the notifier reports 200, so this value comes from
		// the HTTP exchange and not from the listener's argument.
		assertEquals(200, result.getArgument(0).getArgumentValue(0).getVaule());

		// With nobody listening the answer carries the HTTP status, 0.
		result = notifier.sendAccessNotify("127.0.0.9");
		// With no listener, the response flag is "no".
		assertEquals("no", result.getResponseFlag());
		assertEquals(0, result.getArgument(0).getArgumentValue(0).getVaule());
	}

	@Test
	public void vimeRepliesAreBuiltAndTransferStaysBehindTheRegistrationCheck() throws Exception {
		// retEnableIME(true) must produce id 4354 and an enabled flag of 1.
		Action enabled = parse(new VImeServerControl().retEnableIME(true));
		assertEquals(4354, enabled.getId());
		assertEquals("retEnableVirtualIME", enabled.getName());
		assertEquals(1, enabled.getArgument(0).getArgumentValue(0).getVaule());
		Action status = parse(new VImeServerControl().retCheckStatus(1, 2));
		assertEquals("retCheckStatus", status.getName());
		// The second value of the first argument is the second parameter given to retCheckStatus,
		// 2.
		assertEquals(2, status.getArgument(0).getArgumentValue(1).getVaule());

		Throwable refused = null;
		try {
			new VImeServerTransfer();
		} catch (Throwable e) {
			refused = e;
		}
		assertNotNull(refused);
	}
}
