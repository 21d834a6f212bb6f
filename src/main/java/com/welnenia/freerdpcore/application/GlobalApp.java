/*
 * Sets up process-wide state once in onCreate and exposes it through static getters: the
 * application context, a crash handler installed as the default, and two gateways that share one
 * BookmarkDB helper. The getters return null until onCreate has run. permissionRequest is a
 * standalone helper for activities.
 */
package com.welnenia.freerdpcore.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanlero.Utils.GNCrashHandler;
import com.welnenia.freerdpcore.services.BookmarkBaseGateway;
import com.welnenia.freerdpcore.services.BookmarkDB;
import com.welnenia.freerdpcore.services.QuickConnectHistoryGateway;

import java.util.ArrayList;

/**
 * The Application: holds the app context and the bookmark database, and catches crashes.
 */
public class GlobalApp extends Application {
	private static Context context;
	private static BookmarkBaseGateway manualBookmarkGateway;
	private static QuickConnectHistoryGateway quickConnectHistoryGateway;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// The previously installed default handler is handed to GNCrashHandler rather than
		// dropped.
		Thread.setDefaultUncaughtExceptionHandler(new GNCrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
		// A single helper is shared, so both gateways read and write the same database file.
		BookmarkDB bookmarkDB = new BookmarkDB(this);
		manualBookmarkGateway = new BookmarkBaseGateway(bookmarkDB);
		quickConnectHistoryGateway = new QuickConnectHistoryGateway(bookmarkDB);
	}

	public static Context getContext() {
		return context;
	}

	public static BookmarkBaseGateway getManualBookmarkGateway() {
		return manualBookmarkGateway;
	}

	public static QuickConnectHistoryGateway getQuickConnectHistoryGateway() {
		return quickConnectHistoryGateway;
	}

	/** Asks for those of the permissions that are not granted yet. */
	public static void permissionRequest(Activity activity, String[] permissions) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			// Request code 0; when everything is already granted no request and no dialog is made.
			activity.requestPermissions(missing.toArray(new String[0]), 0);
		}
	}
}
