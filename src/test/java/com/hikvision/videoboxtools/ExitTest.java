package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import com.hikvision.videoboxtools.standin.StandInHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The first back press only prompts, the second ends the app. The app ends its process, so
 * the presses run in a JVM of their own (BackTwice), which JUnit ends with 1 if the test gets
 * past the second press.
 */
public class ExitTest {

	@Test
	public void secondBackPressEndsTheApp() throws Exception {
		File out = File.createTempFile("exit-test", ".log", new File("target"));
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
				JUnitCore.class.getName(), BackTwice.class.getName()).redirectErrorStream(true)
				.redirectOutput(out).start();
		assertTrue(child.waitFor(300, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertEquals(log, 0, child.exitValue());
		assertTrue(log, log.contains("first back: Press Back again to exit, finishing false"));
	}

	/** Opens the app and presses back twice; gets past the second press only if the app stays. */
	@RunWith(RobolectricTestRunner.class)
	public static class BackTwice {

		@Test
		public void pressBackTwice() throws Exception {
			StandInHost.prepare("127.0.0.2", false);
			ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class).setup().get();
			back(activity);
			System.out.println("first back: " + ShadowToast.getTextOfLatestToast() + ", finishing "
					+ activity.isFinishing());
			back(activity);
			fail("the app stayed after the second back press");
		}

		private static void back(ControllerActivity activity) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}
}
