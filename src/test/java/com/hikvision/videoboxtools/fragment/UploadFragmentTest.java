/*
 * Tests the phone-media screen. Before launch it adds images and videos with addMedia, registers a
 * 64×48 decoded frame for each clip, and then opens the screen with openMedia. It checks that each
 * tab lists one cell per file and that every thumbnail gets loaded, and that a tab with no files
 * shows its empty message with its grid hidden. media holds the opened screen for emptyText.
 */
package com.hikvision.videoboxtools.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hikvision.videoboxtools.AppTestBase;
import com.hikvision.videoboxtools.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest extends AppTestBase {

	/**
	 * The media screen opened by the current test; emptyText reads it, so it must be set before
	 * emptyText is called.
	 */
	private View media;

	private void waitForThumb(final ImageView view) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A placeholder comes from a resource, while a decoded thumbnail has no resource
				// id (-1), so the wait ends once the real image has replaced the placeholder.
				return shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
			}
		});
	}

	private String emptyText() {
		// Returns the empty message only while the empty layout is visible and null otherwise, so
		// a null result means the tab is showing files.
		return media.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
				? ((TextView) media.findViewById(R.id.empty_msg)).getText().toString() : null;
	}

	@Test
	public void tabsListPhoneMediaWithThumbnails() throws Exception {
		// Two images of 100 and 200 bytes give the image grid two cells.
		addMedia("a.jpg", false, new byte[100]);
		addMedia("b.jpg", false, new byte[200]);
		// the phone's decoder yields this frame of each clip; two thumbnails come at once
		for (File clip : new File[] { addMedia("c.mp4", true, new byte[2048]), addMedia("d.mp4", true, new byte[2048]) }) {
			// Width, height, zero duration and a frame at time 0 are what the thumbnail loader can
			// read for each clip.
			ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
			ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
			ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
			ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		launch(null);
		media = openMedia();

		// The image tab is the one shown first; the count 2 matches the two images added.
		GridView images = cells(media, R.id.image_grid, 2);
		assertEquals(null, emptyText());
		waitForThumb((ImageView) images.getChildAt(0).findViewById(R.id.image));
		waitForThumb((ImageView) images.getChildAt(1).findViewById(R.id.image));

		media.findViewById(R.id.tab_video).performClick();
		GridView videos = cells(media, R.id.video_grid, 2);
		View cell = videos.getChildAt(0);
		assertEquals(View.GONE, images.getVisibility());
		// 2048 bytes divided by 1024 gives 2.0, which the cell shows as "2.0KB".
		assertEquals("2.0KB", ((TextView) cell.findViewById(R.id.video_size)).getText().toString());
		waitForThumb((ImageView) cell.findViewById(R.id.video_image));
		waitForThumb((ImageView) videos.getChildAt(1).findViewById(R.id.video_image));
	}

	@Test
	public void emptyTabsSaySo() throws Exception {
		launch(null);
		media = openMedia();
		// Polls because the message is shown only after the media query has returned empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "No images on this phone".equals(emptyText());
			}
		});
		media.findViewById(R.id.tab_video).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "No videos on this phone".equals(emptyText());
			}
		});
		// With nothing listed, both grids stay hidden behind the empty message.
		assertEquals(View.GONE, media.findViewById(R.id.image_grid).getVisibility());
		assertEquals(View.GONE, media.findViewById(R.id.video_grid).getVisibility());
	}
}
