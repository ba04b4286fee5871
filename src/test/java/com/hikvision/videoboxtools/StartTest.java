/*
 * Starts the main screen with Wi-Fi on and checks that the remote is the first content and that
 * the menu opens by itself within 5 s. It also checks that something listens on local port 8867,
 * that the media server yields a URL and that the upload service is set.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hikvision.videoboxtools.fragment.ControlFragment;
import com.hikvision.videoboxtools.rdlna.mediaserver.MediaServer;
import com.hikvision.videoboxtools.standin.StandInHost;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start shows the remote, opens the menu, runs the phone's push and media servers and
 * binds the upload service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends PhoneTest {

	@Test
	public void startShowsRemoteAndOpensMenu() throws Exception {
		open("127.0.0.2", true);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ControlFragment);
		assertTrue(view(R.id.touch_view).isShown());
		assertTrue(StandInHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSlidingMenu().isMenuShowing();
			}
		}, 5000));
		// Connecting throws if nothing listens on the port, so a plain open and close proves the
		// server is up.
		new Socket("127.0.0.1", 8867).close();
		assertNotNull(MediaServer.getInstance().getUrl("image-item-1"));
		assertNotNull(ControllerActivity.getUploadService());
	}
}
