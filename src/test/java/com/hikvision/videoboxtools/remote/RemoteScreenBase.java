package com.hikvision.videoboxtools.remote;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.hikvision.videoboxtools.PhoneTest;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.fragment.ControlFragment;
import com.hikvision.videoboxtools.standin.StandInBox;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.util.concurrent.Callable;

/**
 * The app started as the launcher does, with a stand-in box on 127.0.0.2, and the remote screen's
 * views and gestures.
 */
public abstract class RemoteScreenBase extends PhoneTest {

	protected StandInBox box;

	/** Starts an R1 or R2 box and the app on Wi-Fi or without it. */
	protected void start(boolean r1, boolean wifi) throws Exception {
		box = box("127.0.0.2", r1, "LivingRoom", "123456789");
		open(box.address, wifi);
	}

	/** Starts the box and the app and waits until the menu shows the box connected. */
	protected void connect(boolean r1) throws Exception {
		start(r1, true);
		final View connected = activity.findViewById(R.id.top_connected_box_layout);
		assertTrue("connected", until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return connected.getVisibility() == View.VISIBLE && control().isConnected();
			}
		}));
		StandInHost.run(100);
		// what the connect itself sent
		box.pushes.clear();
		box.vinput.clear();
	}

	protected static boolean until(Callable<Boolean> condition) throws Exception {
		return StandInHost.runUntil(condition, 30000);
	}

	protected ControlFragment control() {
		return (ControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected void click(int id) throws Exception {
		view(id).performClick();
		StandInHost.run(100);
	}

	/** One finger down at the first point, through the next ones, up at the last. */
	protected static void swipe(View v, float... xy) {
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(v, down, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(v, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	protected static void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Draws the view's next frame, as the display does after an invalidate. */
	protected static void frame(View v) {
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The next vinput requests the box decodes. */
	protected String vinput(int count) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append(i > 0 ? ", " : "").append(box.nextVinput(5000));
		}
		return s.toString();
	}
}
