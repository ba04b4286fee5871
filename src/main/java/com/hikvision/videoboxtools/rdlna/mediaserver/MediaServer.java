/*
 * Runs a NanoHTTPD server on a given local address and a system-chosen port, and answers each
 * request path by looking the named image or video up in MediaStore and streaming its file.
 * prepareMediaServer must set the context before serve can find anything; getUrl gives an address
 * only while started. start, stop and getUrl lock the singleton, so mServer and mHost change
 * together, while serve runs on NanoHTTPD's threads and reads the volatile mContext without the
 * lock.
 */
package com.hikvision.videoboxtools.rdlna.mediaserver;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server on the phone's Wi-Fi address from which the box fetches the phone's media. A file
 * is named by its netId, "image-item-<MediaStore id>" or "video-item-<id>".
 */
public class MediaServer {

	private static final String TAG = "MediaServer";

	private static final String IMAGE_PREFIX = "image-item-";

	private static final String VIDEO_PREFIX = "video-item-";

	private static MediaServer mInstance;

	private HttpServer mServer;

	private String mHost;

	private volatile Context mContext;

	public static synchronized MediaServer getInstance() {
		if (mInstance == null) {
			mInstance = new MediaServer();
		}
		return mInstance;
	}

	private MediaServer() {
	}

	/**
	 * Listens on a free port of the address; true when the server runs.
	 */
	public synchronized boolean start(InetAddress address) {
		// A second start while running keeps the first server and its port, even if the address
		// differs.
		if (mServer != null) {
			return true;
		}
		HttpServer server = new HttpServer(address.getHostAddress());
		try {
			server.start();
		} catch (IOException e) {
			Log.e(TAG, "start failed", e);
			return false;
		}
		// mHost is set only after a successful start, so a failed start leaves getUrl returning
		// null.
		mHost = address.getHostAddress();
		mServer = server;
		return true;
	}

	/**
	 * Gives the server the context whose MediaStore it serves from.
	 */
	public void prepareMediaServer(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The URL the box fetches the file from; null while the server is stopped.
	 */
	public synchronized String getUrl(String netId) {
		if (mServer == null) {
			return null;
		}
		return "http://" + mHost + ":" + mServer.getListeningPort() + "/" + netId;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
	}

	private class HttpServer extends NanoHTTPD {

		HttpServer(String host) {
			// Port 0 lets the system pick a free port, read back later with getListeningPort.
			super(host, 0);
		}

		@Override
		public Response serve(IHTTPSession session) {
			// Drops the leading slash: the path /video-item-7 gives netId video-item-7 and id 7.
			String netId = session.getUri().substring(1);
			Uri base = null;
			String id = null;
			if (netId.startsWith(IMAGE_PREFIX)) {
				base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				id = netId.substring(IMAGE_PREFIX.length());
			} else if (netId.startsWith(VIDEO_PREFIX)) {
				base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				id = netId.substring(VIDEO_PREFIX.length());
			}
			if (base == null || mContext == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
			}
			String path = null;
			String mime = null;
			try {
				// A non-numeric id such as image-item-x makes Long.parseLong throw; the catch logs
				// it and the request gets 404.
				Cursor cursor = mContext.getContentResolver().query(
						ContentUris.withAppendedId(base, Long.parseLong(id)),
						new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE },
						null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						path = cursor.getString(0);
						mime = cursor.getString(1);
					}
					cursor.close();
				}
				File file = new File(String.valueOf(path));
				// String.valueOf turns a null path into the text null, so the path check, not the
				// File, rules out a missing row.
				if (path != null && file.isFile()) {
					return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file),
							file.length());
				}
			} catch (Exception e) {
				Log.e(TAG, "serve " + netId + " failed", e);
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
		}
	}
}
