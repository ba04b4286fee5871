/*
 * Drives uploads to an R1 box over FTP and reads the results straight from the box's FTP folder.
 * Files are picked in the media screen's edit mode or sent from the image viewer. The tests check
 * the overview's counts, the detail list and its delete dialog, the uploaded marks in the grid, a
 * file the box refuses, and the duplicate-name question in both its overwrite and skip forms.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.videoboxtools.standin.StandInHost;
import com.hikvision.videoboxtools.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Upload to an R1 box, from the media screen (edit mode) and from a viewer. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {

	/**
	 * Root view of the media screen, set by editImages and read by confirmText and
	 * waitForEditMode, so those need editImages to have run first.
	 */
	private View media;

	/** The file as it landed in the box's upload folder, or null. */
	private String onBox(String name) throws Exception {
		// Uploads land under sdcard/DCIM and the app's FTP folder inside the box's FTP root; a
		// missing file yields null, so waits can poll until it appears.
		File file = new File(box.ftpRoot, "sdcard/DCIM/" + Constants.FTP_DIR + "/" + name);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	private void putOnBox(String name, String text) throws Exception {
		File file = new File(box.ftpRoot, "sdcard/DCIM/" + Constants.FTP_DIR + "/" + name);
		// Creates the folders first, because the upload folder need not exist before the first
		// upload.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private String confirmText() {
		return ((TextView) media.findViewById(R.id.confirm_upload)).getText().toString();
	}

	private static void waitForText(final View view, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) view.findViewById(id)).getText().toString().equals(text);
			}
		});
	}

	/** Opens the media screen's edit mode, the images showing. */
	private GridView editImages(int count) throws Exception {
		media = openMedia();
		GridView images = cells(media, R.id.image_grid, count);
		// The upload icon puts the screen into edit mode; waitForEditMode then waits for the
		// confirm bar to show.
		media.findViewById(R.id.upload_icon).performClick();
		waitForEditMode();
		return images;
	}

	private void waitForEditMode() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return media.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void pickedMediaGoToTheBoxByFtp() throws Exception {
		addMedia("a.jpg", false, "first".getBytes());
		addMedia("b.jpg", false, "second".getBytes());
		addMedia("c.mp4", true, "third".getBytes());
		launch(true);
		// Only two image cells, because c.mp4 sits in the video tab.
		GridView images = editImages(2);
		assertEquals("Select files to upload", confirmText());
		// With nothing picked, the button reads "Select files to upload" and is disabled.
		assertFalse(media.findViewById(R.id.confirm_upload).isEnabled());
		images.getChildAt(0).performClick();
		assertEquals("Upload 1 files", confirmText());
		// Select all takes both images, and the pick survives the tab switch, so the one video
		// makes 3.
		media.findViewById(R.id.select_all).performClick();
		assertEquals("Upload 2 files", confirmText());
		media.findViewById(R.id.tab_video).performClick();
		GridView videos = cells(media, R.id.video_grid, 1);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		assertEquals("Upload 3 files", confirmText());

		media.findViewById(R.id.confirm_upload).performClick();
		UploadOverviewActivity overview = openStarted(main, UploadOverviewActivity.class);
		View screen = overview.getWindow().getDecorView();
		waitForText(screen, R.id.upload_progress_txt, "Uploaded: 3/3");
		assertEquals("Images: 2", ((TextView) screen.findViewById(R.id.image_info)).getText().toString());
		assertEquals("Videos: 1", ((TextView) screen.findViewById(R.id.video_info)).getText().toString());
		assertEquals("first", onBox("a.jpg"));
		assertEquals("second", onBox("b.jpg"));
		assertEquals("third", onBox("c.mp4"));
		// each upload closes its FTP session
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Counts the box's open FTP sessions; zero after all three files means each one
				// was closed.
				return box.ftpSessions.get() == 0;
			}
		});

		// the detail list, one row removed
		screen.findViewById(R.id.detail_layout).performClick();
		UPloadDetailActivity detail = openStarted(overview, UPloadDetailActivity.class);
		ListView rows = (ListView) detail.findViewById(R.id.upload_list);
		assertEquals(3, rows.getCount());
		// A long press on the first row opens the delete dialog. Confirming removes the row from
		// the list and from the service queue, so both counts drop to 2 and the overview then
		// shows 2/2.
		hold(rows.getChildAt(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirm).performClick();
		assertEquals(2, rows.getCount());
		assertEquals(2, ControllerActivity.getUploadService().getUploadCount());
		detail.findViewById(R.id.back_upload_overview).performClick();
		close(detail);
		waitForText(screen, R.id.upload_progress_txt, "Uploaded: 2/2");

		// more: edit mode again, the uploaded files marked
		screen.findViewById(R.id.continue_upload).performClick();
		// continue_upload ends the overview with a result, and returnResult hands it back to the
		// main screen, after which edit mode must come back.
		returnResult(overview);
		waitForEditMode();
		// The video uploaded above must carry the uploaded mark.
		assertEquals(View.VISIBLE, videos.getChildAt(0).findViewById(R.id.uploaded).getVisibility());
	}

	@Test
	public void viewerUploadsItsFileAndTheMarkOutlivesTheApp() throws Exception {
		addMedia("a.jpg", false, "first".getBytes());
		launch(true);
		cells(openMedia(), R.id.image_grid, 1).getChildAt(0).performClick();
		ImageViewActivity viewer = openStarted(main, ImageViewActivity.class);
		viewer.findViewById(R.id.upload).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "first".equals(onBox("a.jpg"));
			}
		});

		// After reopen, the image must still carry its uploaded mark in a fresh edit mode.
		reopen();
		GridView images = editImages(1);
		View cell = images.getChildAt(0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.uploaded).getVisibility());
		// Tapping a cell already uploaded does not pick it, so the button text stays unchanged.
		cell.performClick();
		assertEquals("Select files to upload", confirmText());
	}

	@Test
	public void fileTheBoxRefusesStaysUnmarked() throws Exception {
		addMedia("a.jpg", false, "first".getBytes());
		launch(true);
		// Set before the upload starts, so the box refuses the one file.
		box.refusingFiles = true;
		cells(openMedia(), R.id.image_grid, 1).getChildAt(0).performClick();
		ImageViewActivity viewer = openStarted(main, ImageViewActivity.class);
		viewer.findViewById(R.id.upload).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the first queue entry's uploadState is 3; the grid must then show no
				// mark, and the file can be picked again.
				return ControllerActivity.getUploadService().getUploadList().get(0).uploadState == 3;
			}
		});
		close(viewer);
		GridView images = editImages(1);
		assertFalse(images.getChildAt(0).findViewById(R.id.uploaded).getVisibility() == View.VISIBLE);
		images.getChildAt(0).performClick();
		assertEquals("Upload 1 files", confirmText());
		// back leaves edit mode, the header as before it
		main.onBackPressed();
		// Back in edit mode leaves it: the cancel button hides and the upload icon returns.
		assertEquals(View.GONE, media.findViewById(R.id.cancel_upload).getVisibility());
		assertEquals(View.VISIBLE, media.findViewById(R.id.upload_icon).getVisibility());
	}

	@Test
	public void fileAlreadyOnTheBoxIsOverwrittenWhenChosen() throws Exception {
		// a name beyond ASCII, deleted on the box as it was stored
		addMedia("\u00e4.jpg", false, "new".getBytes());
		// a new file in the same batch, large enough to end while the other waits for the choice
		addMedia("b.jpg", false, new byte[1 << 20]);
		launch(true);
		// The clashing file is put on the box after launch but before the upload, holding "old" so
		// that an overwrite can be told apart.
		putOnBox("\u00e4.jpg", "old");
		editImages(2);
		media.findViewById(R.id.select_all).performClick();
		media.findViewById(R.id.confirm_upload).performClick();
		UploadOverviewActivity overview = openStarted(main, UploadOverviewActivity.class);
		// the upload asks, by way of the upload service
		DuplicationActivity question = openStarted(main, DuplicationActivity.class);
		// Only ä.jpg clashes, so the question counts 1.
		assertEquals("1", ((TextView) question.findViewById(R.id.upload_count)).getText().toString());
		// the new file ends first; the other still waits for the choice
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String stored = onBox("b.jpg");
				// All 1 << 20 = 1,048,576 bytes must be on the box, and the service must have
				// counted an upload.
				return stored != null && stored.length() == 1 << 20
						&& ControllerActivity.getUploadService().getUploadedCount() > 0;
			}
		});
		// A further 500 ms with the question unanswered must leave the count at 1, so the clashing
		// file really waits.
		StandInHost.run(500);
		assertEquals(1, ControllerActivity.getUploadService().getUploadedCount());
		// Overwrite lets ä.jpg go, so the box must then hold "new" and the overview must reach
		// 2/2.
		question.findViewById(R.id.override_file).performClick();
		close(question);
		waitForText(overview.getWindow().getDecorView(), R.id.upload_progress_txt, "Uploaded: 2/2");
		assertEquals("new", onBox("\u00e4.jpg"));
	}

	@Test
	public void sameNamesOnThePhoneSkipTheLaterWhenChosen() throws Exception {
		// listed newest first: x/a.jpg, then a.jpg
		addMedia("a.jpg", false, "older".getBytes()).setLastModified(System.currentTimeMillis() - 60000);
		addMedia("x/a.jpg", false, "newer".getBytes());
		launch(true);
		editImages(2);
		media.findViewById(R.id.select_all).performClick();
		media.findViewById(R.id.confirm_upload).performClick();
		DuplicationActivity question = openStarted(main, DuplicationActivity.class);
		// Both files are named a.jpg, so the question counts 2.
		assertEquals("2", ((TextView) question.findViewById(R.id.upload_count)).getText().toString());
		// Skip keeps the first of the pair, x/a.jpg with "newer", and leaves out the later a.jpg;
		// the overview still reports 2/2.
		question.findViewById(R.id.skip_file).performClick();
		returnResult(question);
		UploadOverviewActivity overview = openStarted(main, UploadOverviewActivity.class);
		waitForText(overview.getWindow().getDecorView(), R.id.upload_progress_txt, "Uploaded: 2/2");
		assertEquals("newer", onBox("a.jpg"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !box.stored.isEmpty();
			}
		});
		// The box's stored list holds a.jpg exactly once, so the skipped file was never sent under
		// that name.
		assertEquals("[a.jpg]", box.stored.toString());
	}
}
