/*
 * Drives the video viewer in four ways: local playback through Robolectric's media player with a
 * clip known as 10 s long, and playback on the box through push messages and box progress reports.
 * It also covers a clip that cannot be opened and a box that does not answer. Seeking is a real
 * touch drag on the seek bar, and each box command is read back through control.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest extends AppTestBase {

	/**
	 * The viewer that openClip opens; the helpers read their views from it.
	 */
	private VideoViewActivity viewer;

	/** Opens the phone's only video, a 10 s clip, from the media screen's video tab. */
	private File openClip() throws Exception {
		File clip = addMedia("clip.mp4", true, "a short clip".getBytes());
		// the phone's player knows the clip as 10 s long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		launch(false);
		View media = openMedia();
		media.findViewById(R.id.tab_video).performClick();
		GridView grid = cells(media, R.id.video_grid, 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		viewer = openStarted(main, VideoViewActivity.class);
		return clip;
	}

	private void waitForText(final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) viewer.findViewById(id)).getText().toString().equals(text);
			}
		});
	}

	/** A finger's drag on the seek bar ending at the given share of its width. */
	private void seek(float share) {
		View bar = viewer.findViewById(R.id.playback_seeker);
		long now = SystemClock.uptimeMillis();
		// Presses at the bar's left edge and releases 100 ms later at share of its width, so 0.5
		// lands mid-bar and 1 at the end.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * share, 5, 0));
	}

	private int control() throws Exception {
		// The control code of the next message pushed to the box.
		return ((PlayMediaMessage) push(773)).getControl();
	}

	@Test
	public void videoPlaysHereAndOnTheBox() throws Exception {
		openClip();
		assertEquals("clip.mp4", ((TextView) viewer.findViewById(R.id.fileName)).getText().toString());

		// here: play, pause, seek
		viewer.findViewById(R.id.playVideo).performClick();
		waitForText(R.id.videoAllTime, "00:00:10");
		waitForText(R.id.videoPlayTime, "00:00:02");
		viewer.findViewById(R.id.pauseVideo).performClick();
		// With playback paused, 1.5 s of app time must leave the label at 00:00:02.
		StandInHost.run(1500);
		waitForText(R.id.videoPlayTime, "00:00:02");
		seek(1);
		// Dragging to the end moves the local position to the clip's full 10 s.
		waitForText(R.id.videoPlayTime, "00:00:10");

		// on the box: show, pause, resume, seek, progress, stop
		viewer.findViewById(R.id.sendVideoToR).performClick();
		PlayMediaMessage shown = push(773);
		assertEquals(PlayMediaMessage.CONTROL_PLAY, shown.getControl());
		assertEquals(PlayMediaMessage.MEDIA_TYPE_VEDIO, shown.getMediaType());
		assertEquals("a short clip", fetched());
		// Sending to the box brings up its pause button.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.pauseDlnaVideo).getVisibility());
		viewer.findViewById(R.id.pauseDlnaVideo).performClick();
		assertEquals(PlayMediaMessage.CONTROL_PAUSE, control());
		viewer.findViewById(R.id.playDlnaVideo).performClick();
		assertEquals(PlayMediaMessage.CONTROL_REPLAY, control());
		seek(0.5f);
		PlayMediaMessage seeked = push(773);
		assertEquals(PlayMediaMessage.CONTROL_SEEK, seeked.getControl());
		// Half of the bar on a 10 s clip is 0.5 × 10000 = 5000 ms in the seek message.
		assertEquals(5000, seeked.getTime());
		// The box reports 7000 ms played of 20000, and the labels follow the box's figures, not
		// the local 10 s.
		box.progress(PlayMediaMessage.CONTROL_PLAY, 7000, 20000);
		waitForText(R.id.videoPlayTime, "00:00:07");
		waitForText(R.id.videoAllTime, "00:00:20");
		viewer.findViewById(R.id.backToLastPage).performClick();
		close(viewer);
		assertEquals(PlayMediaMessage.CONTROL_STOP, control());
	}

	@Test
	public void clipThatCannotBeOpenedIsReported() throws Exception {
		File clip = openClip();
		// Registered after the viewer opened, so only the next play meets the IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(clip.getPath()), new IOException("unreadable"));
		viewer.findViewById(R.id.playVideo).performClick();
		assertEquals(viewer.getString(R.string.playVideoErrorToast), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.playDlnaVideo).getVisibility());
	}

	@Test
	public void boxThatDoesNotAnswerLeavesTheVideoHere() throws Exception {
		openClip();
		// With the box closed the send goes unanswered; the viewer must toast, keep pause hidden,
		// and still play the clip locally.
		box.close();
		viewer.findViewById(R.id.sendVideoToR).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "The box did not answer".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(View.GONE, viewer.findViewById(R.id.pauseDlnaVideo).getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.playDlnaVideo).getVisibility());
		viewer.findViewById(R.id.playDlnaVideo).performClick();
		waitForText(R.id.videoAllTime, "00:00:10");

		// played here to the end and played again: pause lets the screen go dark
		seek(1);
		// Lets playback reach the end before play is pressed again from there.
		StandInHost.run(500);
		viewer.findViewById(R.id.playVideo).performClick();
		viewer.findViewById(R.id.pauseVideo).performClick();
		// After a replay from the end, pause must release the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
