package com.hikvision.videoboxtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.videoboxtools.standin.StandInBox;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
	private final Media media = new Media();

	/** Starts an R1 or R2 box (or none), launches the app and waits until it shows the box connected. */
	protected ControllerActivity launch(Boolean r1) throws Exception {
		ShadowContentResolver.registerProviderInternal("media", media);
		if (r1 != null) {
			box = StandInBox.start("127.0.0.2", r1, "LivingRoom", "123456789");
		}
		StandInHost.prepare("127.0.0.2", r1 != null);
		main = open(ControllerActivity.class, null);
		if (r1 != null) {
			final View connected = main.findViewById(R.id.top_connected_box_layout);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return connected.getVisibility() == View.VISIBLE && ControllerActivity.connectDeviceInfo != null;
				}
			});
		}
		return main;
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(0, c);
		return c.get();
	}

	/** Opens the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openStarted(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
		}
		return open(type, intent);
	}

	/** Closes an opened activity as Android does once it finished. */
	protected void close(Activity activity) {
		for (ActivityController<?> c : opened) {
			if (c.get() == activity) {
				c.pause().stop().destroy();
				opened.remove(c);
				return;
			}
		}
	}

	/** A finger's tap in the middle of the view. */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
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
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		if (box != null) {
			box.close();
		}
	}

	/** MediaStore's images and videos: rows of uri, _id, _data, mime_type, title. */
	private static class Media extends ContentProvider {
		static final List<String> COLUMNS = Arrays.asList("_id", "_data", "mime_type", "title");
		final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				if (uri.equals(row[0]) || uri.equals(ContentUris.withAppendedId((Uri) row[0], (Long) row[1]))) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						values[i] = row[1 + COLUMNS.indexOf(projection[i])];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
