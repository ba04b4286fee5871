/*
 * Walks the image viewer end to end: opening it from the media grid, the hidden upload button,
 * hiding and showing the bars by tap, showing the image on the box, and a slideshow that advances
 * and then pauses. Each box command is read as a PlayMediaMessage, and the content the box gets is
 * compared with the file's bytes.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest extends AppTestBase {

	private ImageViewActivity viewer;

	/**
	 * Polls through waitFor until the view with this id has the visibility, so changes the viewer
	 * posts are awaited rather than read at once.
	 */
	private void waitForVisibility(final int id, final int visibility) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.findViewById(id).getVisibility() == visibility;
			}
		});
	}

	private void waitForTitle(final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) viewer.findViewById(R.id.fileName)).getText().toString().equals(name);
			}
		});
	}

	@Test
	public void viewerPagesBarsSlideshowAndShowsOnTheBox() throws Exception {
		addMedia("a.jpg", false, "older image".getBytes());
		addMedia("b.jpg", false, "newer image".getBytes());
		launch(false);
		// The first cell opens b.jpg, the file added second, as the title check below expects.
		cells(openMedia(), R.id.image_grid, 2).getChildAt(0).performClick();
		viewer = openStarted(main, ImageViewActivity.class);
		waitForTitle("b.jpg");
		// an R2 box takes no uploads
		assertEquals(View.GONE, viewer.findViewById(R.id.upload).getVisibility());

		// a tap hides the bars, another shows them
		tap(viewer.findViewById(R.id.displayImage));
		waitForVisibility(R.id.topLayout, View.GONE);
		waitForVisibility(R.id.bottomLayout, View.GONE);
		tap(viewer.findViewById(R.id.displayImage));
		waitForVisibility(R.id.bottomLayout, View.VISIBLE);

		viewer.findViewById(R.id.sendImageToR).performClick();
		PlayMediaMessage shown = push(773);
		assertEquals(PlayMediaMessage.CONTROL_PLAY, shown.getControl());
		assertEquals(PlayMediaMessage.MEDIA_TYPE_IMAGE, shown.getMediaType());
		// fetched() must give the bytes written for b.jpg, the image now showing.
		assertEquals("newer image", fetched());

		// the slideshow turns the page, and the box is shown the new page
		viewer.findViewById(R.id.playImage).performClick();
		// The slideshow steps from b.jpg to a.jpg, the next entry, and the box is pushed a new
		// play.
		waitForTitle("a.jpg");
		assertEquals(PlayMediaMessage.CONTROL_PLAY, ((PlayMediaMessage) push(773)).getControl());
		assertEquals("older image", fetched());
		viewer.findViewById(R.id.pauseImage).performClick();
		// After the pause the app runs 2.5 s and the title must stay on a.jpg, so the slideshow
		// has stopped.
		StandInHost.run(2500);
		assertEquals("a.jpg", ((TextView) viewer.findViewById(R.id.fileName)).getText().toString());

		viewer.findViewById(R.id.backToLastPage).performClick();
		close(viewer);
		// Closing the viewer must send the box a stop.
		assertEquals(PlayMediaMessage.CONTROL_STOP, ((PlayMediaMessage) push(773)).getControl());
	}
}
