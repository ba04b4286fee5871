/*
 * Tests the phone's text input for the box. When the box asks for text, asked waits for the app to
 * start InputTextActivity and builds it from the started intent. The controller is kept in inputs
 * so closeInputs can pause, stop and destroy every input screen a test opened. assertSent takes
 * the box's next input message and checks its notify type and text, so several calls in a row
 * check the order of what was sent.
 */
package com.hikvision.videoboxtools.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.videoboxtools.InputTextActivity;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Text input the box asks for: the phone's input screen and what it sends back. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest extends RemoteScreenBase {

	/**
	 * Every input screen built by asked, kept until the test ends so it can be torn down.
	 */
	private final List<ActivityController<InputTextActivity>> inputs = new ArrayList<ActivityController<InputTextActivity>>();

	@After
	public void closeInputs() {
		for (ActivityController<InputTextActivity> c : inputs) {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void typedAndConfirmed() throws Exception {
		connect(true);
		InputTextActivity input = asked("abc");
		EditText text = (EditText) input.findViewById(R.id.input);
		assertEquals("abc", text.getText().toString());
		StandInHost.run(300);
		text.append("d");
		// Typing one letter sends the whole text "abcd", not just the added letter.
		assertSent(NotifyInputRequestMessage.INPUT_PHONE_TEXT, "abcd");
		input.findViewById(R.id.comfirmInput).performClick();
		// Confirming sends the text once more and then an end message that carries no text.
		assertSent(NotifyInputRequestMessage.INPUT_PHONE_TEXT, "abcd");
		assertSent(NotifyInputRequestMessage.INPUT_PHONE_END, null);
		assertTrue(input.isFinishing());
	}

	@Test
	public void cancelledOrClosedByTheBox() throws Exception {
		connect(true);
		InputTextActivity input = asked("abc");
		input.findViewById(R.id.cancelInput).performClick();
		assertTrue(input.isFinishing());
		// Cancelling closes the screen without sending anything to the box within 1000.
		assertNull(box.nextPush(1003, 1000));

		final InputTextActivity again = asked("abc");
		// The box ending input closes the open screen, which the test polls for.
		box.inputEnd();
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		}));
	}

	private InputTextActivity asked(String text) throws Exception {
		// The box's request makes the app start the input screen, which the wait below looks for.
		box.inputStart(text);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		}));
		// Building from the started intent gives the activity the text the box sent, which is then
		// shown in the input field.
		ActivityController<InputTextActivity> c = Robolectric.buildActivity(InputTextActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		inputs.add(c);
		return c.get();
	}

	private void assertSent(int type, String text) throws Exception {
		NotifyInputRequestMessage m = box.nextPush(1003, 5000);
		assertEquals(type, m.notifyType);
		assertEquals(text, m.phoneInputChangedContext);
	}
}
