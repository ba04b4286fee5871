/*
 * Tests that the media server serves a file's bytes under its item id. The test writes a
 * 100000-byte file and adds a row for it with image id 7 to a MediaStoreProvider registered under
 * the "media" authority. It then starts the MediaServer singleton on loopback and calls
 * prepareMediaServer. It fetches "image-item-7" and compares status, content type and body with
 * the file. An id with no row, or the right id under the video kind, must give 404. The server is
 * stopped in finally, so the singleton is not left running when an assertion fails.
 */
package com.hikvision.videoboxtools.rdlna.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.hikvision.videoboxtools.MediaStoreProvider;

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

	/**
	 * The 5000 ms connect and read timeouts make a server that never answers fail the test instead
	 * of hanging it.
	 */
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
			// Each byte is its index mod 256, so a body that is cut short, shifted or padded fails
			// the array comparison.
			data[i] = (byte) i;
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		MediaStoreProvider media = new MediaStoreProvider();
		// The row puts id 7 under the external images URI, together with the file's path and the
		// type image/jpeg.
		media.rows.add(new Object[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7L, file.getPath(), "image/jpeg",
				"photo" });
		// Registering under the "media" authority sends MediaStore queries from the app to this
		// provider.
		ShadowContentResolver.registerProviderInternal("media", media);

		MediaServer server = MediaServer.getInstance();
		// start must succeed before prepareMediaServer reads the media rows and before any URL is
		// fetched.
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
			// Reads until the stream ends, because one read may return less than the whole 100000
			// bytes.
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			assertArrayEquals(data, body.toByteArray());

			// No row has id 8.
			assertEquals(404, get(server.getUrl("image-item-8")).getResponseCode());
			// Id 7 exists only as an image, so asking for it as a video gives 404.
			assertEquals(404, get(server.getUrl("video-item-7")).getResponseCode());
		} finally {
			server.stop();
		}
	}
}
