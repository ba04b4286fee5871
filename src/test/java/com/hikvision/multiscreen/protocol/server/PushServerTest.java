/*
 * Checks that PushServer decodes each message type that RemotePushing sends and hands it to its
 * handler. The test's handler puts every request on a queue and answers with a
 * DefaultResponseMessage whose code is the request's head type. The push helper sends one message,
 * retries until a reply comes back, takes the request from the queue, and compares that type with
 * the code in the reply. Each call therefore checks one full round trip before the next message is
 * sent. The server is started twice, first while another socket holds its port and then after that
 * socket is closed, so sending works only if the second start binds.
 */
package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage;
import com.hikvision.multiscreen.protocol.message.AppLaunchMessage;
import com.hikvision.multiscreen.protocol.message.AppListRequestMessage;
import com.hikvision.multiscreen.protocol.message.DefaultRequestMessage;
import com.hikvision.multiscreen.protocol.message.DefaultResponseMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;
import com.hikvision.multiscreen.protocol.message.SwitchRequestMessage;
import com.hikvision.multiscreen.protocol.remote.RemotePushing;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push server in the box's role, fed by the phone's RemotePushing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServerTest {

	/**
	 * The same port goes to the server and to the pushserver service of the device that
	 * RemotePushing is built from; that is how the phone finds this server.
	 */
	private static final int PORT = 38867;

	private PushServer box = new PushServer(PORT);
	/**
	 * The handler fills this queue and push empties it, one request per message. Because it
	 * blocks, push can wait up to 5 s for the request instead of expecting it to be there already.
	 */
	private LinkedBlockingQueue<PushMessage> received = new LinkedBlockingQueue<PushMessage>();

	@After
	public void stop() {
		// JUnit runs this after each test, even a failing one, so the server does not outlive the
		// test.
		box.stop();
	}

	/** Sends one message and returns the request the box's handler got. */
	private PushMessage push(RemotePushing phone, PushMessage message) throws Exception {
		// Stays null until a reply arrives; at most 30 tries 100 ms apart, about 3 s, before
		// assertNotNull fails.
		PushMessage reply = null;
		// The server binds on its own thread; a refused connection comes back as null.
		for (int tries = 0; reply == null && tries < 30; tries++) {
			reply = phone.pushing(message);
			if (reply == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull(reply);
		// If no request arrives within 5 s, poll returns null and the next line fails with a
		// NullPointerException.
		PushMessage request = received.poll(5, TimeUnit.SECONDS);
		// Both values come from the server side: the handler copied the request's type into the
		// reply's code, so a match ties this reply to this request. For example, the unknown type
		// 999 arrives as 768, and the reply then carries 768.
		assertEquals(request.getHead().getType(), ((DefaultResponseMessage) reply).getCode());
		return request;
	}

	@Test(timeout = 30000)
	public void eachTypeReachesTheHandlerAndIsAnswered() throws Exception {
		box.setMessageHandler(new PushMessageHandler() {
			@Override
			public PushMessage handle(PushMessage request) {
				received.add(request);
				DefaultResponseMessage answer = new DefaultResponseMessage();
				PushMessageHead head = new PushMessageHead();
				// The handler gives its answer a head type of 769, in addition to the code it
				// echoes.
				head.setType(769);
				answer.setHead(head);
				answer.setCode(request.getHead().getType());
				return answer;
			}
		});
		ServerSocket busy = new ServerSocket(PORT); // another program holds the port at first
		box.start();
		// Gives the server's thread time to try the busy port and fail before the port is freed.
		Thread.sleep(500);
		busy.close();
		box.start(); // once the port is free, the server starts again
		DeviceInfo device = new DeviceInfo("127.0.0.1");
		ServiceInfo service = new ServiceInfo();
		service.setServiceName("pushserver");
		service.setServicePort(PORT);
		device.addService("pushserver", service);
		RemotePushing phone = new RemotePushing(device);

		// The instanceof checks show the server built the matching message class, not just some
		// message.
		assertTrue(push(phone, new AppListRequestMessage()) instanceof AppListRequestMessage);
		assertTrue(push(phone, new AppLaunchMessage()) instanceof AppLaunchMessage);

		PlayMediaMessage play = new PlayMediaMessage();
		play.setMediaType(PlayMediaMessage.MEDIA_TYPE_IMAGE);
		play.setUrl("http://127.0.0.1:8080/a.jpg");
		// The media type and the URL both have to survive encoding and decoding.
		PlayMediaMessage playRead = (PlayMediaMessage) push(phone, play);
		assertEquals(PlayMediaMessage.MEDIA_TYPE_IMAGE, playRead.getMediaType());
		assertEquals("http://127.0.0.1:8080/a.jpg", playRead.getUrl());

		// The volume of 7 is carried in the request and read back from curVolume.
		HikInfoRequestMessage infoRead = (HikInfoRequestMessage) push(phone,
				new HikInfoRequestMessage(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, 7, 0));
		assertEquals(7, infoRead.curVolume);

		assertTrue(push(phone, new SwitchRequestMessage()) instanceof SwitchRequestMessage);

		NotifyInputRequestMessage input = new NotifyInputRequestMessage();
		input.notifyType = NotifyInputRequestMessage.INPUT_PHONE_TEXT;
		input.phoneInputChangedContext = "abc";
		NotifyInputRequestMessage inputRead = (NotifyInputRequestMessage) push(phone, input);
		assertEquals("abc", inputRead.phoneInputChangedContext);
		assertEquals("127.0.0.1", inputRead.deviceIP);

		AccessControlRequsetMessage access = new AccessControlRequsetMessage();
		access.accessControlType = AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY;
		AccessControlRequsetMessage accessRead = (AccessControlRequsetMessage) push(phone, access);
		assertEquals(AccessControlRequsetMessage.ACTION_ID_ACCESS_CONTROLLER_ACCESS_NOTIFY, accessRead.accessControlType);
		// Like deviceIP above, askIP was not set by the test and arrives as the sender's address.
		assertEquals("127.0.0.1", accessRead.askIP);

		// A type the box does not know reaches the handler as a default request of type 768.
		DefaultRequestMessage unknown = new DefaultRequestMessage();
		PushMessageHead head = new PushMessageHead();
		head.setType(999);
		unknown.setHead(head);
		assertTrue(push(phone, unknown) instanceof DefaultRequestMessage);
	}
}
