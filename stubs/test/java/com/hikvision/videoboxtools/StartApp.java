/*
 * The app's start on this machine, with Robolectric as the phone: starts a stand-in R2 box on
 * 127.0.0.2 and the stand-in update server, prepares the phone (StandInHost), launches
 * ControllerActivity as the launcher does, runs until the menu shows the box connected, prints
 * what the menu shows and writes target/start.png. Run it with the README's start command.
 */
package com.hikvision.videoboxtools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.hikvision.videoboxtools.standin.StandInBox;
import com.hikvision.videoboxtools.standin.StandInHost;
import com.hikvision.videoboxtools.standin.StandInUpdateServer;
import com.hikvision.videoboxtools.util.Constants;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInBox box = StandInBox.start("127.0.0.2", false, "LivingRoom", "123456789");
		StandInUpdateServer update = new StandInUpdateServer("127.0.0.1", "2.0", "Faster search");
		try {
			Constants.UPDATE_SERVER = update.url();
			StandInHost.prepare(box.address, true);
			final ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class).setup().get();
			final View connected = activity.findViewById(R.id.top_connected_box_layout);
			boolean shown = StandInHost.runUntil(new Callable<Boolean>() {
				public Boolean call() {
					return connected.getVisibility() == View.VISIBLE;
				}
			}, 30000);
			System.out.println("Menu: box " + ((TextView) activity.findViewById(R.id.connected_box_name)).getText()
					+ ", serial " + ((TextView) activity.findViewById(R.id.connected_box_num)).getText()
					+ (shown ? ", connected" : ", not connected"));
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
					Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen: target/start.png");
		} finally {
			update.close();
			box.close();
		}
	}
}
