/*
 * Maps bookmarks to rows of the manual bookmark table. insert, update and delete write through the
 * helper; findById and findAll share one query that rebuilds ManualBookmark objects from the
 * columns by index, sorted by label. Every bookmark passed in is cast to ManualBookmark.
 */
package com.welnenia.freerdpcore.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ManualBookmark;

import java.util.ArrayList;

/**
 * Stores manual bookmarks in SQLite.
 */
public class BookmarkBaseGateway {
	/**
	 * query reads the cursor by index 0..6, so this order must match the getters there.
	 */
	private static final String[] COLUMNS = {"_id", "label", "hostname", "port", "userset", "username", "password"};

	private final SQLiteOpenHelper bookmarkDB;

	public BookmarkBaseGateway(SQLiteOpenHelper bookmarkDB) {
		this.bookmarkDB = bookmarkDB;
	}

	/** Stores a new bookmark and gives it the id the database assigned. */
	public void insert(BookmarkBase bookmark) {
		// toValues has no _id, so SQLite assigns the next autoincrement id; a constraint failure
		// such as a null username throws instead of returning -1.
		long id = bookmarkDB.getWritableDatabase().insertOrThrow(BookmarkDB.TABLE_MANUAL_BOOKMARKS, null, toValues(bookmark));
		bookmark.setId(id);
	}

	public boolean update(BookmarkBase bookmark) {
		// True only when exactly one row changed; an unsaved bookmark with id -1 matches no row
		// and gives false.
		return bookmarkDB.getWritableDatabase().update(BookmarkDB.TABLE_MANUAL_BOOKMARKS, toValues(bookmark),
				"_id = ?", new String[]{String.valueOf(bookmark.getId())}) == 1;
	}

	public void delete(long id) {
		bookmarkDB.getWritableDatabase().delete(BookmarkDB.TABLE_MANUAL_BOOKMARKS, "_id = ?", new String[]{String.valueOf(id)});
	}

	public BookmarkBase findById(long id) {
		ArrayList<BookmarkBase> found = query("_id = ?", new String[]{String.valueOf(id)});
		// _id is the primary key, so at most one row matches; none gives null.
		return found.isEmpty() ? null : found.get(0);
	}

	public ArrayList<BookmarkBase> findAll() {
		return query(null, null);
	}

	private ArrayList<BookmarkBase> query(String selection, String[] args) {
		ArrayList<BookmarkBase> bookmarks = new ArrayList<BookmarkBase>();
		// Rows come back ordered by label.
		Cursor cursor = bookmarkDB.getReadableDatabase().query(BookmarkDB.TABLE_MANUAL_BOOKMARKS, COLUMNS,
				selection, args, null, null, "label");
		while (cursor.moveToNext()) {
			ManualBookmark bookmark = new ManualBookmark();
			bookmark.setId(cursor.getLong(0));
			bookmark.setLabel(cursor.getString(1));
			bookmark.setHostname(cursor.getString(2));
			bookmark.setPort(cursor.getInt(3));
			// a scanned code may carry no user set: the standard one is used then
			bookmark.setUserSet(cursor.isNull(4) ? "" : cursor.getString(4));
			bookmark.setUsername(cursor.getString(5));
			bookmark.setPassword(cursor.getString(6));
			bookmarks.add(bookmark);
		}
		// The cursor is closed only after every row is copied out.
		cursor.close();
		return bookmarks;
	}

	private static ContentValues toValues(BookmarkBase bookmark) {
		// A bookmark that is not a ManualBookmark throws ClassCastException here.
		ManualBookmark manual = (ManualBookmark) bookmark.get();
		ContentValues values = new ContentValues();
		values.put("label", bookmark.getLabel());
		values.put("hostname", manual.getHostname());
		values.put("port", manual.getPort());
		values.put("userset", bookmark.getUserSet());
		values.put("username", bookmark.getUsername());
		values.put("password", bookmark.getPassword());
		return values;
	}
}
