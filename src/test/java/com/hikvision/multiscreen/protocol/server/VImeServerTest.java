/*
 * Checks that each VImeServerControl builder produces XML that SaxXmlUtil parses back into an
 * Action with the expected id, name and argument values. It also checks that constructing a
 * VImeServerTransfer fails with "VIME start fail" instead of starting.
 */
package com.hikvision.multiscreen.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.utils.SaxXmlUtil;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VImeServerTest {

	private static Action parse(String xml) throws Exception {
		// The builders return XML text, which is parsed from its UTF-8 bytes back into an Action.
		return new SaxXmlUtil().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void controlBuildsItsAnswersAndTransferStopsAtTheRegistrationCheck() throws Exception {
		VImeServerControl control = new VImeServerControl();
		Action enable = parse(control.retEnableIME(true));
		assertEquals(4354, enable.getId());
		assertEquals("retEnableVirtualIME", enable.getName());
		// The boolean passed in appears as 1 for true here and as 0 for false in the disable
		// answer.
		assertEquals(1, enable.getArgument(0).getArgumentValue(0).getVaule());
		Action disable = parse(control.retDisableIME(false));
		assertEquals(4370, disable.getId());
		assertEquals(0, disable.getArgument(0).getArgumentValue(0).getVaule());
		Action status = parse(control.retCheckStatus(1, 2));
		assertEquals(4386, status.getId());
		// retCheckStatus's second value, 2, is the argument value at index 1, under the key
		// vimestatus.
		assertEquals("vimestatus", status.getArgument(0).getArgumentValue(1).getKey());
		assertEquals(2, status.getArgument(0).getArgumentValue(1).getVaule());
		assertEquals("retDefaultMsgResponse", parse(control.retDefaultMsgResponse()).getName());

		// The constructor itself throws, so nothing else about the transfer can be checked here.
		try {
			new VImeServerTransfer();
			fail("the registration check let the transfer start");
		} catch (RuntimeException refused) {
			assertEquals("VIME start fail", refused.getMessage());
		}
	}
}
