package com.selnelor.multiscreen.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The firmware stand-in: natives of the instrumented classes answer 0.
 */
@RunWith(RobolectricTestRunner.class)
public class VinputTest {

	@Test
	public void vinputAndWheelReachTheFirmwareOfTheBoxType() {
		assertEquals(0, Vinput.getInstance(2).initRemote());
		Vinput.getInstance(2).inputMessage(new byte[16]);
		assertEquals(0, Vinput.getInstance(1).deInitRemote());
		// No backend for an unknown box type.
		assertEquals(-1, Vinput.getInstance(0).initRemote());

		HoriWhee wheel = HoriWhee.getInstance();
		assertEquals(0, wheel.initWheel());
		assertEquals(0, wheel.doWheelEvent(1));
		assertEquals(0, wheel.deInitWheel());
	}
}
