package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertTrue;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.remote.RemoteControlCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The box's vinput server (an R2 box, flag 2) fed by the phone's senders. The native input
 * libraries are the stand-in's; what the server read shows in its log.
 */
@RunWith(RobolectricTestRunner.class)
public class HikVinputServerTest {

	private static final int PORT = 38822;

	private HikVinputServer box = new HikVinputServer(PORT, 2);
	private RemoteControlCenter phone = new RemoteControlCenter();

	@After
	public void stop() {
		phone.destroy();
		box.stop();
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void awaitLog(String tag, String text) throws InterruptedException {
		for (int tries = 0; !logged(tag, text) && tries < 30; tries++) {
			Thread.sleep(100);
		}
		assertTrue(tag + ": " + text, logged(tag, text));
	}

	@Test(timeout = 20000)
	public void touchPipMouseAndKeysAreHandedOn() throws Exception {
		box.start();
		DeviceInfo device = new DeviceInfo("127.0.0.1");
		ServiceInfo vinput = new ServiceInfo();
		vinput.setServiceName("vinput");
		vinput.setServicePort(PORT);
		device.addService("vinput", vinput);
		phone.setDeviceInfo(device);

		// The server binds on its own thread: touch until it reads one.
		for (int tries = 0; !logged("VinputServer", "hikdouble1:10:20:30:40") && tries < 30; tries++) {
			phone.getRemoteHikInput().sendHikInputEvent(1, 10, 20, 30, 40);
			Thread.sleep(100);
		}
		assertTrue(logged("VinputServer", "hikdouble1:10:20:30:40"));

		// PIP on: the box's own programs are absent here, so their start fails and is printed.
		phone.getRemoteHikPip().sendDownAndUpKeyCode(2);
		awaitLog("pip", "keyinfo == 2 flag 2");

		phone.getRemoteMouse().sendMouseHoriWheelEvent(1, 5f);
		awaitLog("MouseRequest", "774");
		awaitLog("MouseRequest", "5.0");
		phone.getRemoteMouse().sendMouseMoveEvent(256, 3f, 4f);
		awaitLog("MouseRequest", "256");
		phone.getRemoteKeyboard().sendDownAndUpKeyCode(19);
		// The server reads on after the key.
		phone.getRemoteHikInput().sendHikInputEvent(0, 1, 2, 3, 4);
		awaitLog("VinputServer", "hikdouble0:1:2:3:4");
	}
}
