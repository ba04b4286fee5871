/*
 * Tests the upload log and queue. log reads the uploadlog rows for one device as name=status
 * lines. The first test ends two uploads through endUpload and checks that a newly created service
 * removes the failed row but keeps the finished one. A file already uploaded is then refused and
 * the failed one is accepted again. The second test queues two files with the same name from
 * different folders, and both stay queued. The third test checks that UploadService does not stop
 * itself while its device still has a queued file.
 */
package com.hikvision.videoboxtools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.hikvision.videoboxtools.util.DBOperator;
import com.hikvision.videoboxtools.util.FtpServerInfo;
import com.hikvision.videoboxtools.util.UploadFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FTPUploadServiceTest {

	/**
	 * The device id every upload and log query in these tests uses.
	 */
	private static final String DEVICE = "123456789";

	private static UploadFile upload(File file) throws Exception {
		UploadFile uf = new UploadFile(file.getPath());
		uf.deviceID = DEVICE;
		return uf;
	}

	/** The rows UploadFragment reads for the device, as "path=status" lines. */
	private static String log() {
		DBOperator db = new DBOperator(RuntimeEnvironment.getApplication(), "uploadlog");
		// Filters by device, so rows from other devices never show up in the lines compared.
		Cursor cursor = db.rawQuery("select * from uploadlog where deviceId=?;", new String[] { DEVICE });
		StringBuilder rows = new StringBuilder();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			rows.append(new File(cursor.getString(cursor.getColumnIndex("path"))).getName())
					.append('=').append(cursor.getInt(cursor.getColumnIndex("status"))).append('\n');
		}
		db.close(cursor);
		db.closeDB();
		return rows.toString();
	}

	@Test
	public void uploadLogKeepsOnlyFinishedFilesOfTheDevice() throws Exception {
		File done = File.createTempFile("done", ".jpg");
		File failed = File.createTempFile("failed", ".jpg");
		FTPUploadService service = Robolectric.buildService(FTPUploadService.class).create().get();
		service.getUploadList().add(upload(done));
		service.getUploadList().add(upload(failed));
		// The two calls end with different results, and status 4 is recorded for the done file.
		service.endUpload(0, 4, done.getPath(), DEVICE);
		service.endUpload(-1, 3, failed.getPath(), DEVICE);
		assertTrue(log().contains(done.getName() + "=4\n"));

		// a new service prunes the failed row; the finished file counts as uploaded
		FTPUploadService next = Robolectric.buildService(FTPUploadService.class).create().get();
		// Polls every 20 ms for up to 5 seconds until the failed row is gone from the log.
		long end = System.currentTimeMillis() + 5000;
		while (log().contains(failed.getName()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Only the finished file's row remains.
		assertEquals(done.getName() + "=4\n", log());
		// False means the file is refused because the log already shows it uploaded; the failed
		// file has no row left and is accepted.
		assertFalse(next.addUploadFile(upload(done)));
		assertTrue(next.addUploadFile(upload(failed)));
		done.delete();
		failed.delete();
	}

	@Test
	public void aQueuedFileNamedAsAnotherStaysQueued() throws Exception {
		File first = File.createTempFile("same", ".jpg");
		// A second file with the same name, in another temporary folder.
		File second = new File(Files.createTempDirectory("other").toFile(), first.getName());
		second.createNewFile();
		FTPUploadService service = Robolectric.buildService(FTPUploadService.class).create().get();
		assertTrue(service.addUploadFile(upload(first)));
		// the same name asks which to keep; both stay queued for the upload
		assertTrue(service.addUploadFile(upload(second)));
		// Both entries hold state 2 after the name clash.
		assertEquals(2, service.getUploadList().get(0).uploadState);
		assertEquals(2, service.getUploadList().get(1).uploadState);
		first.delete();
		second.delete();
	}

	@Test
	public void uploadServiceStaysWhileItsDeviceHasQueuedFiles() throws Exception {
		File file = File.createTempFile("queued", ".jpg");
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		service.onBind(null);
		service.createUploadTask(DEVICE);
		service.startUpload(DEVICE);
		// stopped after its first start, the task keeps what is added queued
		service.stopUpload(DEVICE);
		service.addFtpUploadPath(DEVICE, file.getPath(), new FtpServerInfo(), null);
		service.onUnbind(null);
		// The queued file keeps the service running after unbinding, so it has not stopped itself.
		assertFalse(shadowOf(service).isStoppedBySelf());
		file.delete();
	}
}
