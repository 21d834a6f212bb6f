/*
 * Opens bookmarks.db and creates its two tables the first time the database is opened.
 */
package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the manual bookmarks and the quick connect history.
 */
public class BookmarkDB extends SQLiteOpenHelper {
	/**
	 * onUpgrade does nothing, so raising this number would run no migration on an existing file.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "bookmarks.db";

	public static final String TABLE_MANUAL_BOOKMARKS = "tbl_manual_bookmarks";
	public static final String TABLE_QUICK_CONNECT_HISTORY = "tbl_qc_history";

	public BookmarkDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// label, hostname, port and username are NOT NULL; userset and password may be null.
		db.execSQL("CREATE TABLE " + TABLE_MANUAL_BOOKMARKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "label TEXT NOT NULL, hostname TEXT NOT NULL, port INTEGER NOT NULL, "
				+ "userset TEXT, username TEXT NOT NULL, password TEXT)");
		// item is the primary key, so each host name has at most one history row.
		db.execSQL("CREATE TABLE " + TABLE_QUICK_CONNECT_HISTORY + " (item TEXT PRIMARY KEY, timestamp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
