package com.hikvision.videoboxtools.rdlna.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

	/** MediaStore holding one image, id 7. */
	private static class MediaProvider extends ContentProvider {
		private final String path;

		MediaProvider(String path) {
			this.path = path;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.equals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7))) {
				cursor.addRow(new Object[] { path, "image/jpeg" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		return conn;
	}

	@Test
	public void servesFileBytesForItsNetId() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		ShadowContentResolver.registerProviderInternal("media", new MediaProvider(file.getPath()));

		MediaServer server = MediaServer.getInstance();
		assertTrue(server.start(InetAddress.getByName("127.0.0.1")));
		try {
			server.prepareMediaServer(RuntimeEnvironment.getApplication());
			HttpURLConnection conn = get(server.getUrl("image-item-7"));
			assertEquals(200, conn.getResponseCode());
			assertEquals("image/jpeg", conn.getContentType());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			assertArrayEquals(data, body.toByteArray());

			assertEquals(404, get(server.getUrl("image-item-8")).getResponseCode());
			assertEquals(404, get(server.getUrl("video-item-7")).getResponseCode());
		} finally {
			server.stop();
		}
	}
}
