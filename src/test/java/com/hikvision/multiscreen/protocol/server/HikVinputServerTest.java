package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.remote.RemoteControlCenter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The box's vinput server (an R2 box, flag 2) fed by the phone's senders. The native input
 * libraries are the stand-in's; what the server read shows in its log, and the box's programs it
 * runs for PIP record their calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HikVinputServerTest {

	private static final int PORT = 38822;
	private static final File COMMANDS = new File("target/box-commands.log");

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

	/** Waits until the box's programs have recorded these calls, in any order. */
	private static void awaitCommands(String... lines) throws Exception {
		List<String> expected = Arrays.asList(lines);
		for (int tries = 0; tries < 30 && !commands().containsAll(expected); tries++) {
			Thread.sleep(100);
		}
		assertEquals(new HashSet<String>(expected), new HashSet<String>(commands()));
	}

	private static List<String> commands() throws Exception {
		return COMMANDS.exists() ? Files.readAllLines(COMMANDS.toPath()) : Collections.<String>emptyList();
	}

	@Test(timeout = 20000)
	public void touchPipMouseAndKeysAreHandedOn() throws Exception {
		box.start();
		box.start(); // a second start leaves the running server as it is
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

		// PIP on, then the first corner: the box's own programs (stubs/bin) record their calls.
		COMMANDS.delete();
		phone.getRemoteHikPip().sendDownAndUpKeyCode(2);
		phone.getRemoteHikPip().sendDownAndUpKeyCode(3);
		String service = "am startservice -n com.hikvision.iezviz/com.hikvision.iezviz.pip.PiPService"
				+ " --ez from_recevier true --es topic ";
		awaitCommands(service + "pip/action --ei status 2", "mosquitto_pub -t pip/action -m 2",
				service + "pip/change_position --ei position 1", "mosquitto_pub -t pip/change_position -m 1");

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
