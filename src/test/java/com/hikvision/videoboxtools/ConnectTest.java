/*
 * Covers the phone linking to a box: connecting on its own to the single box found, following a
 * saved address, switching to a box picked in the menu's list, and showing the link's loss. Each
 * test starts one or more boxes with box, opens the app with open, and then reads the menu's views
 * through menu, text, until and untilText. The second test checks that destroying the screen
 * leaves nothing behind that reacts when the box goes away.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.videoboxtools.standin.StandInBox;
import com.hikvision.videoboxtools.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Connecting to a box found, by itself or as picked, and showing the link's loss. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends PhoneTest {

	@Test
	public void connectsToTheOnlyBoxAndShowsTheLostLink() throws Exception {
		StandInBox box = box("127.0.0.2", true, "Bedroom", "111111111");
		open(box.address, true);
		// until waits for the layout to reach the given visibility and reports whether it did.
		assertTrue(until(menu(R.id.top_connected_box_layout), View.VISIBLE));
		assertEquals("Bedroom", text(menu(R.id.connected_box_name)));
		assertEquals("111111111", text(menu(R.id.connected_box_num)));
		// The true flag gives an R1 box, shown with the R1 connected icon.
		assertEquals(R.drawable.device_r1_connected,
				shadowOf(((ImageView) menu(R.id.connected_box_icon)).getDrawable()).getCreatedFromResId());
		// The security mode row is hidden for this R1 box; the R2 box in the third test shows it.
		assertEquals(View.GONE, menu(R.id.security_mode).getVisibility());
		// one connection only, the menu's: one info request and one access notice
		StandInHost.run(2000);
		// Running 2 s gives any second connection time to push as well; exactly two pushes means
		// there was only the menu's.
		assertEquals(2, box.pushes.size());
		HikInfoRequestMessage info = box.nextPush(1000, 0);
		assertEquals(HikInfoRequestMessage.INFO_RQUEST_GET, info.requestType);
		assertNotNull(box.nextPush(1004, 0));
		assertEquals(box.address, ControllerActivity.connectDeviceInfo.getDeviceIP());

		// Closing the box is what the app has to notice as a lost link.
		box.close();
		assertTrue(until(menu(R.id.top_connected_box_layout), View.GONE));
		assertEquals("Not connected to a box", text(menu(R.id.tips)));
		assertEquals(activity.getString(R.string.nodevice), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLinkEndsWithTheScreen() throws Exception {
		StandInBox box = box("127.0.0.2", true, "Bedroom", "111111111");
		open(box.address, true);
		assertTrue(until(menu(R.id.top_connected_box_layout), View.VISIBLE));
		// Destroying the activity also ends its link, so the box closing below should reach
		// nothing that is still running.
		controller.pause().stop().destroy();
		controller = null;
		// a link kept on would now be found lost by a menu that is gone
		box.close();
		// The test passes if 8 s of app time go by with nothing throwing.
		StandInHost.run(8000);
	}

	@Test
	public void reconnectsToTheSavedBoxThenToThePickedOne() throws Exception {
		box("127.0.0.2", true, "Bedroom", "111111111");
		StandInBox saved = box("127.0.0.3", false, "LivingRoom", "222222222");
		RuntimeEnvironment.getApplication().getSharedPreferences("Ezviz_Box", 0).edit()
				.putString("connect_device_ip", saved.address).commit();
		open(saved.address, true);
		assertTrue(untilText(menu(R.id.connected_box_name), "LivingRoom"));
		assertEquals(View.VISIBLE, menu(R.id.security_mode).getVisibility());

		ListView list = (ListView) menu(R.id.device_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The order of the list rows is not fixed, so the Bedroom row's index is found from the
		// first row's IP.
		int bedroom = ((DeviceInfo) list.getItemAtPosition(0)).getDeviceIP().equals("127.0.0.2") ? 0 : 1;
		list.performItemClick(list.getAdapter().getView(bedroom, null, list), bedroom, bedroom);
		assertTrue(untilText(menu(R.id.connected_box_name), "Bedroom"));
		assertEquals(View.GONE, menu(R.id.security_mode).getVisibility());
		// Picking a box replaces the saved address with its own.
		assertEquals("127.0.0.2", activity.getSharedPreferences("Ezviz_Box", 0).getString("connect_device_ip", ""));

		// a box picked after it went away: no link, and its row marked as failed
		saved.close();
		// 1 - bedroom is the other row, the saved box that was just closed.
		list.performItemClick(list.getAdapter().getView(1 - bedroom, null, list), 1 - bedroom, 1 - bedroom);
		assertTrue(until(menu(R.id.top_connected_box_layout), View.GONE));
		assertEquals("Not connected to a box", text(menu(R.id.tips)));
		ImageView mark = (ImageView) list.getAdapter().getView(1 - bedroom, null, list).findViewById(R.id.connected);
		assertEquals(R.drawable.ic_connect_fail, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}
}
