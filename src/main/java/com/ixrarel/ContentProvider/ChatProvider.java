/*
 * Keeps chat rows in one SQLite table and serves them through the ContentProvider calls, passing
 * each call's projection, selection, arguments and sort order straight to SQLite whatever the
 * Uri's path is. The helper is made in onCreate, and the database file opens on the first query or
 * write. Insert answers with the new row's Uri and tells observers of the given Uri so their
 * cursors can reload.
 */
package com.ixrarel.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The chat store: content://com.ixrarel.ContentProvider.chatprovider/chat, table chat.
 */
public class ChatProvider extends ContentProvider {

	private static final String TABLE = "chat";

	private DBHelper dbHelper;

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			// Raising this version number calls onUpgrade, which leaves the table as it is, so any
			// column change also needs code there.
			super(context, "chat.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id autoincrements, so row ids only grow; date is an INTEGER column, so sorting by
			// it is numeric.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT,"
					+ " user_mobile TEXT, user_id TEXT, fromin TEXT, message_type TEXT, date INTEGER, content TEXT,"
					+ " voice_len TEXT, latitude REAL, longitude REAL, isread INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLite's insert gives -1 when the row could not be written; then null is returned and no
		// observer is told.
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		if (id < 0) {
			return null;
		}
		Uri inserted = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
