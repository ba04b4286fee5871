/*
 * Tests the side menu's security mode. On an R2 box the mode row is visible; picking a mode pushes
 * a set-mode request and highlights the picked label. When the box does not answer, the highlight
 * returns to the mode the box still holds. On an R1 box the row is hidden. selected tells the
 * highlighted label by its text colour.
 */
package com.hikvision.videoboxtools.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.videoboxtools.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu's security mode, which only an R2 box has. */
@RunWith(RobolectricTestRunner.class)
public class SecurityModeTest extends RemoteScreenBase {

	@Test
	public void r2BoxTakesTheModePicked() throws Exception {
		connect(false);
		assertEquals(View.VISIBLE, view(R.id.security_mode).getVisibility());
		click(R.id.security_out_mode);
		HikInfoRequestMessage set = box.nextPush(1000, 5000);
		assertEquals(HikInfoRequestMessage.INFO_RQUEST_SET_MODE, set.requestType);
		// The out mode is sent as mode 1, and the home mode as 0, as the next step shows.
		assertEquals(1, set.mode);
		assertTrue(selected(R.id.out_mode_label));

		// a pick the box does not answer: the menu goes back to the box's mode
		box.answering = false;
		click(R.id.security_home_mode);
		assertEquals(0, box.<HikInfoRequestMessage>nextPush(1000, 5000).mode);
		// Polls because the app reverts the highlight only after the pick goes unanswered.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return selected(R.id.out_mode_label) && !selected(R.id.home_mode_label);
			}
		}));
		// The box still holds mode 1, the mode the menu went back to.
		assertEquals(1, box.security);
	}

	@Test
	public void r1BoxHasNone() throws Exception {
		connect(true);
		assertEquals(View.GONE, view(R.id.security_mode).getVisibility());
	}

	private boolean selected(int label) {
		// A label counts as picked only when its text colour equals the selected colour exactly.
		return ((TextView) view(label)).getCurrentTextColor() == activity.getResources()
				.getColor(R.color.security_selected_text_color);
	}
}
