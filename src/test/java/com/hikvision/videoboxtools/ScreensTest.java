/*
 * Opens each activity and fragment with the intents and extras the app itself uses. It asserts
 * that the views each screen's code looks up exist and that a few fields show the expected text.
 * The upload service is built first and bound by hand, so the main screen, the overview and the
 * detail list share one instance. Every screen goes through open, which records its controller so
 * closeScreens tears them down newest first.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.fragment.SettingFragment;
import com.hikvision.videoboxtools.fragment.UploadFragment;
import com.hikvision.videoboxtools.service.FTPUploadService;
import com.hikvision.videoboxtools.util.UploadFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens every screen the way the app does and checks that the views its code looks up are there.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Holds the photo and clip files the viewers open.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Controllers of the opened screens, newest at index 0 because open inserts there.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeScreens() {
		// newest first; ControllerActivity last, which stops the phone's push and media servers
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void everyScreenOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Wi-Fi is off here, so no search starts; the discovery address stays on loopback anyway
		app.getSharedPreferences("Ezviz_Box", 0).edit().putString("discovery_address", "127.0.0.1")
				.commit();
		// The service is built directly, and the shadow application answers a bind to
		// FTPUploadService with this service's binder. The app's own bind therefore hands back
		// this same object, which assertSame checks.
		FTPUploadService service = Robolectric.setupService(FTPUploadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FTPUploadService.class), service.onBind(null));

		ControllerActivity main = open(ControllerActivity.class, null);
		assertSame(service, ControllerActivity.getUploadService());
		assertViews(fragmentView(main, R.id.menu_frame), R.id.top_connected_box_layout,
				R.id.op_tips_layout, R.id.device_list, R.id.security_mode, R.id.remote_layout,
				R.id.media_layout, R.id.setting_layout);
		assertViews(fragmentView(main, R.id.content_frame), R.id.touch_view, R.id.touchScrollView,
				R.id.touch_key_view, R.id.pip_layout, R.id.volume_bar, R.id.btn_layout,
				R.id.selectModeView, R.id.device_list_layout, R.id.img_guide_touch);

		// the media tabs open a viewer with the tapped file's index in its tab
		File photo = tmp.newFile("photo.jpg");
		// Both viewers are opened with index 0, yet the image viewer shows photo.jpg (type 2) and
		// the video viewer shows clip.mp4 (type 3). Each viewer therefore resolves the index among
		// the files of its own kind.
		GalleryApplication gallery = GalleryApplication.getApplication(main);
		gallery.fileInfoList.add(media(photo, 2));
		gallery.fileInfoList.add(media(tmp.newFile("clip.mp4"), 3));
		Activity viewer = open(ImageViewActivity.class, new Intent(main, ImageViewActivity.class)
				.putExtra(UploadFragment.KEY_FILE_INFO_INDEX, 0));
		assertEquals("photo.jpg", text(viewer, R.id.fileName));
		assertViews(viewer.getWindow().getDecorView(), R.id.displayImage, R.id.topLayout,
				R.id.bottomLayout, R.id.playImage, R.id.pauseImage, R.id.upload);
		viewer = open(VideoViewActivity.class, new Intent(main, VideoViewActivity.class)
				.putExtra(UploadFragment.KEY_FILE_INFO_INDEX, 0));
		assertEquals("clip.mp4", text(viewer, R.id.fileName));
		assertViews(viewer.getWindow().getDecorView(), R.id.displayImage, R.id.playback_seeker,
				R.id.videoPlayTime, R.id.playDlnaVideo, R.id.pauseDlnaVideo, R.id.playVideo);

		main.switchFragment(ControllerActivity.FRAGMENT_TYPE_UPLOAD);
		// Fragment switches are committed on the main looper, so it is drained before the new
		// content view is read.
		idle();
		assertViews(fragmentView(main, R.id.content_frame), R.id.image_grid, R.id.video_grid,
				R.id.tab_image, R.id.tab_video, R.id.sel_tab, R.id.confirm_layout, R.id.empty_layout,
				R.id.upload_icon);

		main.switchFragment(ControllerActivity.FRAGMENT_TYPE_SETTING);
		idle();
		SettingFragment settings = (SettingFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		View settingsView = settings.getView();
		assertEquals("Version 1.0", ((TextView) settingsView.findViewById(R.id.version)).getText()
				.toString());
		settingsView.findViewById(R.id.help_layout).performClick();
		// The click only records the started intent; open then launches HelpActivity with that
		// intent, so the help screen gets the same extras.
		Intent help = shadowOf(main).getNextStartedActivity();
		assertViews(open(HelpActivity.class, help).getWindow().getDecorView(), R.id.guide_layout,
				R.id.close);
		settingsView.findViewById(R.id.check_update).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// a viewer's upload button queues its file like this
		UploadFile queued = new UploadFile(photo.getPath());
		// Type 2 matches the image entries that media() builds.
		queued.fileType = 2;
		// The first queued file must be accepted; the overview then counts one image with none
		// done, hence "Images: 1" and "Uploaded: 0/1".
		assertTrue(service.addUploadFile(queued));
		Activity overview = open(UploadOverviewActivity.class,
				new Intent(main, UploadOverviewActivity.class));
		assertEquals("Images: 1", text(overview, R.id.image_info));
		assertEquals("Uploaded: 0/1", text(overview, R.id.upload_progress_txt));
		assertViews(overview.getWindow().getDecorView(), R.id.progress, R.id.upload_progress,
				R.id.detail_layout, R.id.continue_upload, R.id.back_upload);
		Activity detail = open(UPloadDetailActivity.class,
				new Intent(overview, UPloadDetailActivity.class));
		ListView list = (ListView) detail.findViewById(R.id.upload_list);
		// Builds the adapter's first row directly with no convert view, so the row layout is
		// checked without waiting for the list to lay out.
		View row = list.getAdapter().getView(0, null, list);
		assertViews(row, R.id.thumb, R.id.circle, R.id.detail_item_progress, R.id.upload_file_name,
				R.id.upload_file_size);
		// Calls the long-click listener directly for position 0; the delete confirmation read next
		// is expected to come from it.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Dialog delete = ShadowDialog.getLatestDialog();
		assertEquals("Remove this file from the upload queue?",
				((TextView) delete.findViewById(R.id.delete_title)).getText().toString());
		assertViews(delete.getWindow().getDecorView(), R.id.delete_cancel, R.id.delete_confirm);

		Activity duplication = open(DuplicationActivity.class,
				new Intent(main, DuplicationActivity.class).putExtra("duplication_count", 2));
		assertEquals("2", text(duplication, R.id.upload_count));
		assertViews(duplication.getWindow().getDecorView(), R.id.override_file, R.id.skip_file);

		// as ControllerActivity opens it for the box's input start
		Activity input = open(InputTextActivity.class, new Intent(main, InputTextActivity.class)
				.putExtra("stbInputType", InputType.TYPE_CLASS_TEXT)
				.putExtra("stbInputInitialContext", "hello"));
		assertEquals("hello", text(input, R.id.input));
		assertViews(input.getWindow().getDecorView(), R.id.comfirmInput, R.id.cancelInput);
	}

	/**
	 * setup drives create, start and resume. The controller goes to index 0 so later screens are
	 * destroyed before earlier ones. The looper is idled so work posted during start-up has run
	 * before the caller inspects the screen.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(0, c);
		idle();
		return c.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View fragmentView(ControllerActivity activity, int container) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(container);
		return f.getView();
	}

	/**
	 * Builds a list entry for the file; the net id is "item-" plus the type, e.g. "item-2" for the
	 * photo.
	 */
	private static FileInfo media(File file, int type) {
		FileInfo info = new FileInfo();
		info.setPath(file.getPath());
		info.setName(file.getName());
		info.setType(type);
		info.setNetId("item-" + type);
		return info;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Uses the id's resource entry name as the failure message, so a missing view is reported by
	 * name rather than by number.
	 */
	private static void assertViews(View root, int... ids) {
		for (int id : ids) {
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}
}
