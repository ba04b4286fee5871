package com.hikvision.videoboxtools.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store; one table per operator, such as the upload log
 * uploadlog(_id, deviceId, path, status).
 */
public class DBOperator {

	private static final String DB_NAME = "videoboxtools.db";

	private static final int DB_VERSION = 1;

	private final String table;

	private final DBHelper helper;

	private final SQLiteDatabase db;

	public DBOperator(Context context, String table) {
		this.table = table;
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	/**
	 * Deletes rows of this operator's table; returns how many.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	public void closeDB() {
		helper.close();
	}

	private class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId TEXT, path TEXT, status INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
