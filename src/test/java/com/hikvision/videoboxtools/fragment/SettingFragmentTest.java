package com.hikvision.videoboxtools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.hikvision.videoboxtools.AppTestBase;
import com.hikvision.videoboxtools.HelpActivity;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.standin.StandInHost;
import com.hikvision.videoboxtools.standin.StandInUpdateServer;
import com.hikvision.videoboxtools.util.Constants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends AppTestBase {

	/**
	 * The server the current test opened; it is null when a test never opened one or has closed it
	 * itself.
	 */
	private StandInUpdateServer update;

	@After
	public void closeUpdateServer() {
		// Clears the static URL first, so it does not keep pointing at a server this method is
		// about to close.
		Constants.UPDATE_SERVER = "";
		// The null check covers updateCheckSaysUpToDateOrFailed, which closes the server itself
		// and sets the field to null so it is not closed twice.
		if (update != null) {
			update.close();
		}
	}

	private View openSettings(String latestVersion) throws Exception {
		// "Faster search" is the release note the server returns, and
		// vibrationVersionHelpAndNewerVersion reads it back from the update dialog.
		update = new StandInUpdateServer("127.0.0.1", latestVersion, "Faster search");
		Constants.UPDATE_SERVER = update.url();
		// The server URL must be set before launch, so the check the fragment makes reaches this
		// server.
		launch(null);
		main.findViewById(R.id.setting_layout).performClick();
		// Polls because the fragment replaces the content frame after the click rather than during
		// it; the view is read only once SettingFragment is in place.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment;
			}
		});
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/**
	 * Polls until the newest toast has exactly this text; an older toast with other text keeps the
	 * wait going.
	 */
	private void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void vibrationVersionHelpAndNewerVersion() throws Exception {
		// The server reports "2.0" and the label shows 1.0, so the update check at the end of this
		// test finds a newer version.
		View settings = openSettings("2.0");
		assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

		// vibration is on until turned off; turning it on again vibrates once
		View vibrate = settings.findViewById(R.id.vibrate);
		vibrate.performClick();
		assertFalse(Constants.vibrate);
		// The default passed is true, so only a stored false passes; a missing key would fail.
		assertFalse(main.getSharedPreferences("Ezviz_Box", 0).getBoolean("vibrate", true));
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// Turning vibration off must not buzz.
		assertFalse(shadowOf(vibrator).isVibrating());
		vibrate.performClick();
		assertTrue(Constants.vibrate);
		// Here the default is false, so only a stored true passes.
		assertTrue(main.getSharedPreferences("Ezviz_Box", 0).getBoolean("vibrate", false));
		// Turning vibration back on gives one 100 ms buzz.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());

		settings.findViewById(R.id.help_layout).performClick();
		HelpActivity help = openStarted(main, HelpActivity.class);
		// The help screen's guide pager holds three pages.
		assertEquals(3, ((ViewPager) help.findViewById(R.id.guide_layout)).getAdapter().getCount());
		help.findViewById(R.id.close).performClick();
		assertTrue(help.isFinishing());

		settings.findViewById(R.id.check_update).performClick();
		// Polls for a showing dialog that contains the update_info view, so a dialog of any other
		// kind does not end the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.update_info) != null;
			}
		});
		assertEquals("Faster search", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.update_info))
				.getText().toString());
	}

	@Test
	public void vibrationStoredOffBuzzesWhenFirstSwitchedOn() throws Exception {
		// Stores vibrate=false before launch, so the app starts with vibration off instead of the
		// default on.
		RuntimeEnvironment.getApplication().getSharedPreferences("Ezviz_Box", 0).edit().putBoolean("vibrate", false)
				.commit();
		View settings = openSettings("1.0");
		assertFalse(Constants.vibrate);
		settings.findViewById(R.id.vibrate).performClick();
		assertTrue(Constants.vibrate);
		// The first click after a stored off state already buzzes for 100 ms.
		assertEquals(100, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void updateCheckSaysUpToDateOrFailed() throws Exception {
		// The reported version equals the installed 1.0, so the check ends in the up-to-date
		// toast.
		View settings = openSettings("1.0");
		settings.findViewById(R.id.check_update).performClick();
		waitForToast("This is the latest version");

		// With the server closed, the next check cannot connect and shows the failure toast.
		update.close();
		update = null;
		settings.findViewById(R.id.check_update).performClick();
		waitForToast("Could not check for updates");
	}

	@Test
	public void updateAnswerAfterLeavingSettingsShowsNothing() throws Exception {
		View settings = openSettings("1.0");
		settings.findViewById(R.id.check_update).performClick();
		// Leaves settings for the remote screen while the check is still pending.
		main.findViewById(R.id.remote_layout).performClick();
		// Gives the pending check 2000 to answer, so a late answer would have had time to show its
		// toast.
		StandInHost.run(2000);
		assertFalse("This is the latest version".equals(ShadowToast.getTextOfLatestToast()));
	}
}
