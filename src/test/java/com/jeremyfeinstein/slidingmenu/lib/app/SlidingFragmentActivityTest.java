/*
 * Tests that the sliding menu opens with a toggle and that Back shuts it. MenuActivity sets up the
 * menu with framework resources only, so the test needs no app layouts. slide lets the open or
 * close animation finish before positions are read. While open, the content sits shifted right by
 * the menu width minus the behind offset; after Back it sits at 0, and the activity keeps running.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingFragmentActivityTest {

	/** Sets the menu up the way ControllerActivity does, with framework resources. */
	public static class MenuActivity extends SlidingFragmentActivity {
		/**
		 * The view set as content; its parent is the layer that slides over the menu.
		 */
		View content;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			content = new FrameLayout(this);
			setContentView(content);
			getSlidingMenu().setTouchModeAbove(2);
			// The app icon size serves as both the shadow width and the behind offset, which the
			// test reads back when it checks the open position.
			getSlidingMenu().setShadowWidthRes(android.R.dimen.app_icon_size);
			getSlidingMenu().setShadowDrawable(android.R.drawable.divider_horizontal_bright);
			getSlidingMenu().setBehindOffsetRes(android.R.dimen.app_icon_size);
			getSlidingMenu().setFadeDegree(0.35f);
			setBehindContentView(android.R.layout.simple_list_item_1);
		}
	}

	private static void slide() {
		// Runs one second of main-looper time so the menu animation can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void menuOpensAndBackShutsIt() {
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		View menu = activity.findViewById(android.R.id.text1);
		// The layer above the menu, whose left edge shows how far it has slid.
		View above = (View) activity.content.getParent();
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(menu.isShown());

		activity.toggle();
		slide();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertTrue(menu.isShown());
		int offset = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		// The layer's left edge equals the menu's width minus the behind offset, within half a
		// pixel.
		assertEquals(activity.getSlidingMenu().getWidth() - offset, above.getLeft(), 0.5f);

		// Back is sent as a down and then an up; the menu shuts instead of the activity finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		slide();
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(menu.isShown());
		assertEquals(0, above.getLeft(), 0.5f);
		assertFalse(activity.isFinishing());
	}
}
