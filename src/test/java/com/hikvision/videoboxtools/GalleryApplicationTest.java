/*
 * Checks three parts of the gallery outside any screen: sorting and month grouping of the shared
 * file list, bitmap scaling, and the end of the thumbnail and shake worker threads. Each list
 * entry is backed by a real temporary file, so size and date formatting read real values.
 */
package com.hikvision.videoboxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.Handler;

import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.GroupFileInfo;
import com.hikvision.videoboxtools.util.GalleryUtil;
import com.hikvision.videoboxtools.util.ShakeManager;
import com.hikvision.videoboxtools.util.ThumbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryApplicationTest {

	/**
	 * Writes a 1536-byte temporary file and returns an entry dated noon on the given day. 1536 is
	 * 1.5 × 1024, which is why the size reads "1.5KB", and noon gives the "12:00" display time.
	 */
	private static FileInfo file(String name, int year, int month, int day) throws Exception {
		File f = File.createTempFile(name, ".jpg");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[1536]);
		out.close();
		Calendar cal = Calendar.getInstance();
		// Calendar months count from 0, so March arrives as 3 and is set as 2.
		cal.set(year, month - 1, day, 12, 0, 0);
		FileInfo info = new FileInfo();
		info.setPath(f.getPath());
		info.setName(name);
		info.setLastModify(cal.getTimeInMillis());
		return info;
	}

	@Test
	public void sortGroupsFilesByMonthNewestFirst() throws Exception {
		GalleryApplication app = GalleryApplication.getApplication(RuntimeEnvironment.getApplication());
		try {
			app.fileInfoList.add(file("mar", 2023, 3, 10));
			app.fileInfoList.add(file("nov", 2022, 11, 5));
			app.fileInfoList.add(file("mar-late", 2023, 3, 20));
			// Added out of order so the sort has work to do: 2024-01-02 must come first, and the
			// March 20th entry must come before the 10th.
			app.fileInfoList.add(file("jan", 2024, 1, 2));
			app.sortFileList();

			ArrayList<String> names = new ArrayList<String>();
			for (FileInfo info : app.fileInfoList) {
				names.add(info.getName());
			}
			assertEquals("[jan, mar-late, mar, nov]", names.toString());
			FileInfo first = app.fileInfoList.get(0);
			assertEquals("2024-01", first.getDate());
			assertEquals("2024/01/02 12:00", first.getDisplayDate());
			assertEquals("1.5KB", first.getDisplaySize());

			ArrayList<GroupFileInfo> groups = app.getMonthGroupedList();
			// Three months occur, 2024-01, 2023-03 and 2022-11, so there are three groups, and the
			// middle one holds both March files.
			assertEquals(3, groups.size());
			assertEquals("2023-03", groups.get(1).fileInfo.getDate());
			assertEquals(2, groups.get(1).count);
		} finally {
			app.clear();
		}
	}

	@Test
	public void smallImageGrowsToTheTargetKeepingItsShape() {
		// 100 × 50 is scaled into 400 × 400: the width reaches 400 at a factor of 4, which makes
		// the height 50 × 4 = 200.
		Bitmap resized = GalleryUtil.resizeBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 400, 400);
		assertEquals(400, resized.getWidth());
		assertEquals(200, resized.getHeight());
	}

	@Test
	public void idleWorkersEndWhenReleased() throws Exception {
		ThumbManager thumbs = new ThumbManager();
		// Both threads are read from private fields by reflection before release; the shake thread
		// is the looper thread behind its handler.
		Thread worker = ReflectionHelpers.getField(thumbs, "thumbThread");
		ShakeManager shakes = new ShakeManager(RuntimeEnvironment.getApplication());
		Thread checker = ReflectionHelpers.<Handler>getField(shakes, "checkShakeHanndler").getLooper().getThread();
		Thread.sleep(200);
		thumbs.clear();
		shakes.stop();
		// Waits at most two seconds per thread, so a thread that never ends fails the test rather
		// than hanging it.
		worker.join(2000);
		checker.join(2000);
		assertFalse(worker.isAlive());
		assertFalse(checker.isAlive());
	}
}
