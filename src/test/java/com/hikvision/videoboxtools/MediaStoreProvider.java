/*
 * Answers MediaStore queries from a row list the test fills in; every other operation does
 * nothing.
 */
package com.hikvision.videoboxtools;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MediaStore's images and videos, as the media scanner lists them: rows of uri, _id, _data,
 * mime_type, title.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "mime_type", "title");
	/**
	 * Each row is {base uri, Long _id, _data, mime_type, title}; query casts row[0] to Uri and
	 * row[1] to Long, so rows must keep those types.
	 */
	public final List<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : rows) {
			// A row matches on its base uri, which lists every row of that table, or on the base
			// uri with its own id appended, which picks that one row.
			if (uri.equals(row[0]) || uri.equals(ContentUris.withAppendedId((Uri) row[0], (Long) row[1]))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// The uri sits at row[0], so COLUMNS entry i is read from row[1 + i]; "_data"
					// reads row[2]. A name not in COLUMNS gives -1 and so reads row[0].
					values[i] = row[1 + COLUMNS.indexOf(projection[i])];
				}
				cursor.addRow(values);
			}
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
