/*
 * Opens the main screen, taps each menu entry in turn, and checks which fragment fills the content
 * frame and that the menu has closed.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.hikvision.videoboxtools.fragment.ControlFragment;
import com.hikvision.videoboxtools.fragment.SettingFragment;
import com.hikvision.videoboxtools.fragment.UploadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu switches the content between Remote, Upload and Settings, and closes itself. */
@RunWith(RobolectricTestRunner.class)
public class SwitchScreensTest extends PhoneTest {

	@Test
	public void menuSwitchesScreens() throws Exception {
		open("127.0.0.2", false);
		Fragment remote = content();
		assertTrue(remote instanceof ControlFragment);
		assertTrue(content(R.id.media_layout) instanceof UploadFragment);
		assertTrue(content(R.id.setting_layout) instanceof SettingFragment);
		// Going back to Remote must return the same ControlFragment instance, not a new one.
		assertSame(remote, content(R.id.remote_layout));
		assertTrue(view(R.id.touch_view).isShown());
	}

	/** Taps a menu entry with the menu open; the menu closes on the new screen. */
	private Fragment content(int menuEntry) {
		// Opens the menu first if it is closed, so the entry's view is shown when it is clicked.
		if (!activity.getSlidingMenu().isMenuShowing()) {
			activity.toggle();
		}
		view(menuEntry).performClick();
		// Runs the queued fragment transaction and the menu close before both are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		return content();
	}

	/**
	 * The fragment now in the content frame, or null if there is none.
	 */
	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
