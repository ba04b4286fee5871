/*
 * Covers how the menu searches for boxes and lists them. With two boxes running, the app connects
 * to the first one found and the list shows both rows with their names, serials and icons. Without
 * Wi-Fi the tips line says so and a toast appears. A tap on the tips layout searches again: first
 * with Wi-Fi but no box, then once a box is running, when it gets connected.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.hikvision.videoboxtools.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The menu searches at start and on a tap, lists the boxes found and tells why none is. */
@RunWith(RobolectricTestRunner.class)
public class FindBoxesTest extends PhoneTest {

	@Test
	public void listsTheBoxesFound() throws Exception {
		box("127.0.0.2", true, "Bedroom", "111111111");
		box("127.0.0.3", false, "LivingRoom", "222222222");
		// open's true flag is the Wi-Fi state given to StandInHost.prepare, as in the second test.
		open("127.0.0.2", true);
		// the first box found is connected to, and the list shows both
		assertTrue(untilText(menu(R.id.connected_box_name), "Bedroom"));
		ListView list = (ListView) menu(R.id.device_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getCount());
		// Row 0 shows the R1 connected icon and row 1 the R2 off icon, so the icon tells both the
		// box type and the link.
		assertRow(list, 0, "Bedroom", "111111111", R.drawable.device_r1_connected);
		assertRow(list, 1, "LivingRoom", "222222222", R.drawable.device_r2_off);
	}

	@Test
	public void tellsWhyNoBoxIsFoundAndSearchesAgainOnATap() throws Exception {
		// Without Wi-Fi, no search takes place and the tips line gives the reason.
		open("127.0.0.2", false);
		assertEquals("Wi-Fi is not connected", text(menu(R.id.tips)));
		assertEquals(activity.getString(R.string.nodevice), ShadowToast.getTextOfLatestToast());

		// Wi-Fi is turned on before the tap, so the next search runs but finds no box yet.
		StandInHost.prepare("127.0.0.2", true);
		menu(R.id.op_tips_layout).performClick();
		assertEquals("Searching for boxes…", text(menu(R.id.tips)));
		// After a search that finds nothing, the tips line falls back to the not-connected text
		// and the refresh view is shown.
		assertTrue(untilText(menu(R.id.tips), "Not connected to a box"));
		assertEquals(View.VISIBLE, menu(R.id.refresh).getVisibility());

		// A box started only now is found by the next tap's search.
		box("127.0.0.2", false, "LivingRoom", "222222222");
		menu(R.id.op_tips_layout).performClick();
		assertTrue(untilText(menu(R.id.connected_box_name), "LivingRoom"));
	}

	/**
	 * The adapter builds a new row view, so the check reads what the list would show without
	 * scrolling the ListView.
	 */
	private static void assertRow(ListView list, int position, String name, String serial, int icon) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, text(row.findViewById(R.id.list_selected_box_name)));
		assertEquals(serial, text(row.findViewById(R.id.list_selected_box_num)));
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.list_selected_box_icon)).getDrawable())
				.getCreatedFromResId());
	}
}
