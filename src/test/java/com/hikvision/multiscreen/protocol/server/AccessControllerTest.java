/*
 * Runs two AccessController instances over loopback, the box serving ACCESS_CONTROL_STB_PORT and
 * the phone ACCESS_CONTROL_PHONE_PORT. Both use a listener that records each request and answers
 * with an action named ret plus the request name. Each send method is checked at both ends: the
 * request the peer received and the answer the sender got back.
 */
package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertEquals;

import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;
import com.hikvision.multiscreen.protocol.remote.AccessControlActionListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Access control over HTTP both ways on their fixed ports: the box (127.0.0.2) serves 8025, the
 * phone (127.0.0.1) serves 8026, and each answers a request with its response action.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessControllerTest {

	private AccessController box = new AccessController();
	private AccessController phone = new AccessController();
	private LinkedBlockingQueue<Action> received = new LinkedBlockingQueue<Action>();

	private AccessControlActionListener answering = new AccessControlActionListener() {
		@Override
		public Action onRequestAction(Action request) {
			received.add(request);
			// The answer takes request.getResponseId() as its id; assertAnswered expects that to
			// be the request id plus one, so 0x1200 gives 0x1201.
			Action answer = new Action(request.getResponseId(), "ret" + request.getName());
			answer.setResponseFlag("no");
			Argument argument = new Argument();
			// The listener puts reserve 0 here, while assertAnswered reads 200 from the first
			// argument value of the answer the sender returns.
			argument.addArgumentValue(new ArgumentValue("reserve", "int", 0));
			answer.addArgument(argument);
			return answer;
		}
	};

	@After
	public void stop() {
		box.stopHttpServer();
		phone.stopHttpServer();
	}

	/** Checks the answer the sender returns and gives back the request the peer got. */
	private Action assertAnswered(int id, String name, Action answer) throws InterruptedException {
		// Waits up to 5 seconds; if nothing arrived, request is null and the next line throws.
		Action request = received.poll(5, TimeUnit.SECONDS);
		assertEquals(name, request.getName());
		assertEquals(id, request.getId());
		assertEquals(id + 1, answer.getId());
		assertEquals("ret" + name, answer.getName());
		assertEquals(200, answer.getArgument(0).getArgumentValue(0).getVaule());
		return request;
	}

	@Test(timeout = 20000)
	public void notifyAndByesAreAnsweredBothWays() throws Exception {
		box.setActionListener(answering);
		box.startHttpServer(AccessController.ACCESS_CONTROL_STB_PORT);
		box.setRemoteHostIp("127.0.0.1");
		phone.setActionListener(answering);
		phone.startHttpServer(AccessController.ACCESS_CONTROL_PHONE_PORT);
		phone.setRemoteHostIp("127.0.0.2");

		Action notify = assertAnswered(0x1200, "accessNotify", phone.sendAccessNotify("127.0.0.1"));
		// accessNotify carries the address passed to sendAccessNotify as its first argument value.
		assertEquals("127.0.0.1", notify.getArgument(0).getArgumentValue(0).getVaule());
		assertAnswered(0x1220, "leaveNotifyByPhone", phone.sendPhoneByeMessage("127.0.0.1"));
		// Unlike the other sends, sendSTBByeMessage takes no address argument.
		assertAnswered(0x1230, "leaveNotifyBySTB", box.sendSTBByeMessage());
		assertAnswered(0x1210, "byeForReave", box.sendByeForReaveMessage("127.0.0.1"));
	}
}
