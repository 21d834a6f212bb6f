package com.welnenia.freerdpcore.services;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * The host names of quick connections; a host saved as a bookmark leaves this history.
 */
public class QuickConnectHistoryGateway {
	private final SQLiteOpenHelper historyDB;

	public QuickConnectHistoryGateway(SQLiteOpenHelper historyDB) {
		this.historyDB = historyDB;
	}

	public void removeHistoryItem(String hostname) {
		historyDB.getWritableDatabase().delete(BookmarkDB.TABLE_QUICK_CONNECT_HISTORY, "item = ?", new String[]{hostname});
	}
}
