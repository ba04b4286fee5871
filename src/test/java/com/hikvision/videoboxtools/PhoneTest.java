package com.hikvision.videoboxtools;

import android.view.View;
import android.widget.TextView;

import com.hikvision.videoboxtools.standin.StandInBox;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does, against stand-in boxes; closes the screen and the boxes after
 * each test so the next test class finds the ports free.
 */
public abstract class PhoneTest {

	protected final List<StandInBox> boxes = new ArrayList<StandInBox>();
	protected ActivityController<ControllerActivity> controller;
	protected ControllerActivity activity;

	protected StandInBox box(String address, boolean r1, String name, String serial) throws Exception {
		StandInBox box = StandInBox.start(address, r1, name, serial);
		boxes.add(box);
		return box;
	}

	protected ControllerActivity open(String discoveryAddress, boolean wifi) throws Exception {
		StandInHost.prepare(discoveryAddress, wifi);
		controller = Robolectric.buildActivity(ControllerActivity.class).setup();
		return activity = controller.get();
	}

	@After
	public void closeAll() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		for (StandInBox box : boxes) {
			box.close();
		}
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	/** A view of the side menu. */
	protected View menu(int id) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id);
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Runs the app until the view has the visibility, at most 20 s. */
	protected static boolean until(final View view, final int visibility) throws Exception {
		return StandInHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == visibility;
			}
		}, 20000);
	}

	/** Runs the app until the text view shows the text, at most 20 s. */
	protected static boolean untilText(final View view, final String text) throws Exception {
		return StandInHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(view));
			}
		}, 20000);
	}
}
