package com.hikvision.videoboxtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.videoboxtools.fragment.UploadFragment;
import com.hikvision.videoboxtools.service.FTPUploadService;
import com.hikvision.videoboxtools.standin.StandInBox;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Shared setup of the phone-job tests: a stand-in box, the phone prepared, the app launched as the
 * launcher does, media files on the phone listed by a MediaStore stand-in; all closed after.
 */
public abstract class AppTestBase {

	protected StandInBox box;
	protected ControllerActivity main;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/** Activities the app started that are not opened yet. */
	private final List<Intent> started = new ArrayList<Intent>();
	private final MediaStoreProvider media = new MediaStoreProvider();

	/** Starts an R1 or R2 box (null: none, and no Wi-Fi) and launches the app. */
	protected ControllerActivity launch(Boolean r1) throws Exception {
		ShadowContentResolver.registerProviderInternal("media", media);
		if (r1 != null) {
			box = StandInBox.start("127.0.0.2", r1, "LivingRoom", "123456789");
		}
		return start();
	}

	/** Launches the app as the launcher does; with a box, waits until the menu shows it connected. */
	protected ControllerActivity start() throws Exception {
		StandInHost.prepare("127.0.0.2", box != null);
		main = open(ControllerActivity.class, null);
		if (box != null) {
			final View connected = main.findViewById(R.id.top_connected_box_layout);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return connected.getVisibility() == View.VISIBLE && ControllerActivity.connectDeviceInfo != null;
				}
			});
		}
		return main;
	}

	/** Closes every screen and opens the app again. */
	protected ControllerActivity reopen() throws Exception {
		while (!opened.isEmpty()) {
			close(opened.get(0).get());
		}
		return start();
	}

	/** Picks the media screen in the side menu; its view once shown. */
	protected View openMedia() throws Exception {
		main.findViewById(R.id.media_layout).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UploadFragment;
			}
		});
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/** Waits until the grid shows the given number of cells. */
	protected static GridView cells(View screen, int grid, final int count) throws Exception {
		final GridView view = (GridView) screen.findViewById(grid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE && view.getChildCount() == count;
			}
		});
		return view;
	}

	/** Opens an activity on top of the others, which stop meanwhile, as Android does. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		if (!opened.isEmpty()) {
			opened.get(0).pause().stop();
		}
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(0, c);
		return c.get();
	}

	/** Opens the activity of the type that the app started, once it did, as Android would. */
	protected <T extends Activity> T openStarted(final Activity from, final Class<T> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
					started.add(i);
				}
				for (Intent i : started) {
					if (type.getName().equals(i.getComponent().getClassName())) {
						found[0] = i;
					}
				}
				return found[0] != null;
			}
		});
		started.remove(found[0]);
		return open(type, found[0]);
	}

	/** Closes a finished activity; the one below comes back. */
	protected void close(Activity activity) {
		close(activity, null);
	}

	/** Closes a finished activity and hands its result to the one below, as Android does. */
	protected void returnResult(Activity finished) {
		close(finished, finished);
	}

	private void close(Activity activity, Activity withResult) {
		ActivityController<?> top = opened.remove(0);
		if (top.get() != activity) {
			throw new AssertionError("not on top: " + activity);
		}
		top.pause().stop().destroy();
		if (!opened.isEmpty()) {
			Activity below = opened.get(0).get();
			if (withResult != null) {
				shadowOf(below).receiveResult(withResult.getIntent(), shadowOf(withResult).getResultCode(),
						shadowOf(withResult).getResultIntent());
			}
			opened.get(0).restart().resume();
		}
	}


	/** A finger's tap in the middle of the view. */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger held on the view until it counts as a long press. */
	protected static void hold(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		StandInHost.run(1000);
		now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the app until the condition holds; fails after 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		if (!StandInHost.runUntil(condition, 20000)) {
			throw new AssertionError("timed out");
		}
	}

	/** The next push of the type that the box receives while the app runs. */
	@SuppressWarnings("unchecked")
	protected <T extends PushMessage> T push(final int type) throws Exception {
		final PushMessage[] got = new PushMessage[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (got[0] = box.nextPush(type, 10)) != null;
			}
		});
		return (T) got[0];
	}

	/** The bytes the box fetched next from a pushed media URL, while the app runs. */
	protected String fetched() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !box.fetched.isEmpty();
			}
		});
		return new String(box.fetched.poll(), "UTF-8");
	}

	/** Puts a file on the phone and lists it in MediaStore, as the media scanner does. */
	protected File addMedia(String name, boolean video, byte[] data) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		media.rows.add(new Object[] { video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (long) media.rows.size() + 1, file.getPath(),
				video ? "video/mp4" : "image/jpeg", name });
		return file;
	}

	@After
	public void closeApp() {
		// newest first; ControllerActivity last, which stops the phone's push and media servers
		while (!opened.isEmpty()) {
			close(opened.get(0).get());
		}
		if (box != null) {
			box.close();
		}
		// the process ends here, and its media list and duplicate-name choice with it
		GalleryApplication.getApplication(RuntimeEnvironment.getApplication()).clear();
		FTPUploadService.duplicationOperation = -1;
	}
}
