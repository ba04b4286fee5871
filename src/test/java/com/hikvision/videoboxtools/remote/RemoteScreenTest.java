/*
 * Drives the remote screen and checks what the box receives. Each test connects to an R1 or R2 box
 * with connect, acts through click, swipe and frame, and reads the box's decoded input with vinput
 * or its pushed messages with nextPush. The input is compared as one comma-joined string, so both
 * the order and the count of events matter. Native graphics mode lets frame draw the keypad at its
 * laid-out size. The last test starts without Wi-Fi and expects nothing at all to reach the box.
 */
package com.hikvision.videoboxtools.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The remote screen's keys, touchpad, modes, volume and picture-in-picture, as the box gets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteScreenTest extends RemoteScreenBase {

	@Test
	public void menuHomeAndBackKeys() throws Exception {
		connect(true);
		click(R.id.menu);
		click(R.id.home);
		click(R.id.back);
		// Each key sends a press and then a release, in click order, so three clicks give six
		// entries.
		assertEquals("key 139 1, key 139 0, key 102 1, key 102 0, key 158 1, key 158 0", vinput(6));
		// with the box list shut, back is not the remote's to handle
		assertFalse(control().onActBack());
	}

	@Test
	public void touchpadClickMoveAndScroll() throws Exception {
		connect(true);
		View pad = view(R.id.touch_view);
		// A swipe with a single point is a tap: down and up at 100,100.
		swipe(pad, 100, 100);
		// A drag from 100,100 to 130,140 moves by 30 and 40, which the expected string carries as
		// 30.0 40.0.
		swipe(pad, 100, 100, 130, 140);
		// down then up, right then left
		swipe(view(R.id.touchScrollView), 10, 100, 10, 130, 10, 70);
		swipe(view(R.id.touchScrollViewhoriz), 100, 10, 130, 10, 70, 10);
		// Seven events in order: the tap, the move and its end, then the vertical and horizontal
		// scroll events.
		assertEquals("mouse 769 0.0 0.0, mouse 256 30.0 40.0, mouse 256 0.0 0.0, mouse 774 2.0 0.0, "
				+ "mouse 774 0.0 0.0, mouse 774 1.0 -3.0, mouse 774 3.0 6.0", vinput(7));
	}

	@Test
	public void directionKeysByKeypadAndGesture() throws Exception {
		// an R2 box opens the keypad
		connect(false);
		View keypad = view(R.id.touch_key_view);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		frame(keypad);
		// The centre of the keypad; a tap there is the first press and release pair expected.
		float x = keypad.getWidth() / 2, y = keypad.getHeight() / 2;
		swipe(keypad, x, y);
		frame(keypad);
		// a second frame soon after is no second tap
		frame(keypad);
		// A swipe from 80 px left of centre gives the second pair.
		swipe(keypad, x - 80, y);
		frame(keypad);
		// Switches the touchpad to direction keys through the mode menu.
		click(R.id.search_layout);
		click(R.id.selectDirKey);
		View pad = view(R.id.touch_view);
		// A drag of 100 px right and 10 px down counts as right, the third pair.
		swipe(pad, 100, 100, 200, 110);
		// A drag of 50 px up gives the fourth pair.
		swipe(pad, 100, 100, 100, 50);
		assertEquals("key 28 1, key 28 0, key 105 1, key 105 0, key 106 1, key 106 0, key 103 1, key 103 0",
				vinput(8));
	}

	@Test
	public void modeSelectorAndFirstUseGuides() throws Exception {
		// an R1 box opens the touchpad, with its guide on first use
		connect(true);
		assertEquals(View.VISIBLE, view(R.id.touch_view).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.img_guide_touch).getVisibility());
		// Confirming the guide hides it, and the guide then stays hidden, as the end of this test
		// checks.
		click(R.id.img_confirm1);
		assertEquals(View.GONE, view(R.id.img_guide_touch).getVisibility());

		click(R.id.search_layout);
		assertEquals(View.VISIBLE, view(R.id.selectModeView).getVisibility());
		click(R.id.selectKey);
		assertEquals(View.GONE, view(R.id.selectModeView).getVisibility());
		// Key mode swaps the touchpad for the keypad and renames the title to the key-direction
		// mode.
		assertEquals(View.VISIBLE, view(R.id.touch_key_view).getVisibility());
		assertEquals(View.GONE, view(R.id.touch_view).getVisibility());
		assertEquals(activity.getString(R.string.touchModeKeyDir), ((TextView) view(R.id.device_name)).getText());
		assertEquals(View.VISIBLE, view(R.id.img_guide_key).getVisibility());
		click(R.id.img_confirm1);

		click(R.id.search_layout);
		click(R.id.pipKey);
		// Picture-in-picture mode replaces both the volume bar and the button row.
		assertEquals(View.VISIBLE, view(R.id.pip_layout).getVisibility());
		assertEquals(View.GONE, view(R.id.volume_lay).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_layout).getVisibility());

		// guides once seen stay away
		click(R.id.search_layout);
		click(R.id.selectTouch);
		assertEquals(View.VISIBLE, view(R.id.touch_view).getVisibility());
		assertEquals(View.GONE, view(R.id.img_confirm1).getVisibility());
		click(R.id.search_layout);
		click(R.id.selectKey);
		assertEquals(View.GONE, view(R.id.img_guide_key).getVisibility());
	}

	@Test
	public void volumeMinMaxAndSlider() throws Exception {
		connect(true);
		click(R.id.volume_max);
		// Max pushes level 15 and min pushes level 0, each as its own message.
		assertEquals(15, box.<HikInfoRequestMessage>nextPush(1000, 5000).curVolume);
		click(R.id.volume_min);
		assertEquals(0, box.<HikInfoRequestMessage>nextPush(1000, 5000).curVolume);
		View slider = view(R.id.volume_bar);
		// half way: 50 of 100, level 8 of 15
		swipe(slider, slider.getWidth() / 2, 5);
		HikInfoRequestMessage set = box.nextPush(1000, 5000);
		assertEquals(HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME, set.requestType);
		assertEquals(8, set.curVolume);
		// the right end: 100 of 100, the top level 15
		swipe(slider, slider.getWidth(), 5);
		assertEquals(15, box.<HikInfoRequestMessage>nextPush(1000, 5000).curVolume);
		// a drag the system cancels half way sets the level it reached
		long down = SystemClock.uptimeMillis();
		touch(slider, down, MotionEvent.ACTION_DOWN, 0, 5);
		// A cancel at the midpoint still sets level 8, the same as an up at that point would.
		touch(slider, down, MotionEvent.ACTION_CANCEL, slider.getWidth() / 2, 5);
		assertEquals(8, box.<HikInfoRequestMessage>nextPush(1000, 5000).curVolume);
	}

	@Test
	public void pictureInPictureOnCornersOff() throws Exception {
		connect(true);
		click(R.id.search_layout);
		click(R.id.pipKey);
		view(R.id.pip_switch).performClick();
		click(R.id.pip_pos_1);
		click(R.id.pip_pos_2);
		click(R.id.pip_pos_3);
		click(R.id.pip_pos_4);
		// The fourth corner is shown as the right-bottom position.
		assertEquals(activity.getString(R.string.right_bottom), ((TextView) view(R.id.pip_position_txt)).getText());
		view(R.id.pip_switch).performClick();
		// The switch on, the four corners and the switch off each send one pip message, six in
		// all.
		assertEquals("pip 2, pip 3, pip 4, pip 6, pip 5, pip 11", vinput(6));
	}

	@Test
	public void nothingReachesTheBoxWithoutWifi() throws Exception {
		// The app starts with the box known but without Wi-Fi, so it never connects.
		start(true, false);
		StandInHost.run(500);
		click(R.id.menu);
		swipe(view(R.id.touch_view), 100, 100);
		swipe(view(R.id.touchScrollView), 10, 100, 10, 130);
		View slider = view(R.id.volume_bar);
		swipe(slider, slider.getWidth() / 2, 5);
		click(R.id.volume_max);
		click(R.id.search_layout);
		click(R.id.selectDirKey);
		swipe(view(R.id.touch_view), 100, 100, 200, 110);
		click(R.id.search_layout);
		click(R.id.pipKey);
		view(R.id.pip_switch).performClick();
		// a box the phone is not connected to asks for text
		box.inputStart("abc");
		StandInHost.run(500);
		// Every gesture, key, volume and pip action above must leave the box with no input within
		// 500.
		assertNull(box.nextVinput(500));
		assertNull(box.nextPush(1000, 100));
		// Even the box's text request opens no input screen while the phone is not connected.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
