/*
 * Screen for one remote session. A shortcut intent downloads the connection file on a background
 * thread and posts it back; an app-list intent polls GNAppUtil until the file arrives, an error
 * appears or a deadline passes. Both routes end in openSession, which shows either the error text
 * or the result of LibWelneNia.openSession, sized from the Display resolution setting.
 */
package com.welnenia.freerdpcore.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.lanlero.Utils.GNAppUtil;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.GNResolutionActivity;
import com.lanlero.presentation.GNTitleBar;
import com.welnenia.freerdpcore.services.LibWelneNia;

import gnway.rdp.gnway.tkpro.R;

/**
 * A remote session for one app. From the app list the app's connection file comes from GNAppUtil
 * (it may still be arriving); from a launcher shortcut it is loaded from the shortcut's link.
 */
public class SessionActivity extends Activity {
	/**
	 * Poll interval; with the 15000 ms limit below that is at most about 150 polls.
	 */
	private static final int CONTENT_POLL_MS = 100;
	private static final int CONTENT_WAIT_MS = 15000;

	private GNTitleBar titleBar;
	private TextView sessionInfo;
	private GNAppUtil appUtil;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A stored orientation other than SCREEN_ORIENTATION_SENSOR is forced on the activity;
		// sensor leaves the default behaviour.
		int orientation = GNSharedPreferences.getOrientation();
		if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != orientation) {
			setRequestedOrientation(orientation);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_activity);
		titleBar = (GNTitleBar) findViewById(R.id.session_titleBar);
		sessionInfo = (TextView) findViewById(R.id.session_info);
		titleBar.setRightButtonGone();
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() {
			@Override
			public void titleOnClick(View v) {
			}

			@Override
			public void rightOnClick(View v) {
			}

			@Override
			public void leftOnClick(View v) {
				// leaving the session returns to the app list, which stays open on RESULT_OK
				setResult(RESULT_OK);
				finish();
			}
		});

		appUtil = GNAppUtil.getInstance(this);
		Intent intent = getIntent();
		// The intent's action alone decides between the shortcut and the app-list route.
		boolean bShortCut = GNAppUtil.ShortCut_Action.equals(intent.getAction());
		if (bShortCut) {
			titleBar.setTitleText(intent.getStringExtra(GNAppUtil.ShortCut_Link_Name));
			final String link = intent.getStringExtra(GNAppUtil.ShortCut_GNLink);
			new Thread() {
				@Override
				public void run() {
					// The quick-link flag is set only around the download.
					appUtil.setQuickLink(true);
					final String content = appUtil.getGnrFromUrl(link);
					appUtil.setQuickLink(false);
					// The handler was created on the main thread, so openSession touches the views
					// there.
					handler.post(new Runnable() {
						@Override
						public void run() {
							openSession(content);
						}
					});
				}
			}.start();
		} else {
			// The app-list route passes an index extra; -1 is used when it is missing.
			titleBar.setTitleText(appUtil.getObjApp(intent.getIntExtra("index", -1)).getAppName());
			// The deadline is fixed once here and passed unchanged through every later poll.
			waitForContent(SystemClock.uptimeMillis() + CONTENT_WAIT_MS);
		}
	}

	/** Waits for the app list's request of the connection file to end. */
	private void waitForContent(final long deadline) {
		String content = appUtil.getGnrContent();
		// More than 32 characters counts as real content; a non-empty error or a passed deadline
		// also ends the wait, and openSession then sorts out the outcome.
		if ((content != null && content.length() > 32) || !appUtil.getErrorInfo().isEmpty()
				|| SystemClock.uptimeMillis() > deadline) {
			openSession(content);
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				waitForContent(deadline);
			}
		}, CONTENT_POLL_MS);
	}

	private void openSession(String content) {
		// Null, 32 characters or fewer, or text equal to the error itself is treated as failure;
		// after a timeout the shown error text may be empty.
		if (content == null || content.length() <= 32 || content.equals(appUtil.getErrorInfo())) {
			sessionInfo.setText(appUtil.getErrorInfo());
			return;
		}
		sessionInfo.setText(LibWelneNia.openSession(content, getDesktopSize()));
	}

	/** Display -> Resolution: auto is the screen's size, customsize=WxH or a preset's text. */
	private String getDesktopSize() {
		String resolution = GNSharedPreferences.getResolutionData(this);
		if (resolution.equalsIgnoreCase("auto")) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// For example a 1080 by 2340 pixel screen gives "1080x2340".
			return metrics.widthPixels + "x" + metrics.heightPixels;
		}
		// The ^ anchor strips only a leading "SIZE_TYPE1=" prefix, so a custom entry yields its
		// bare "WxH" and a preset's text passes through unchanged; SIZE_TYPE1 is read as a regular
		// expression.
		return resolution.replaceFirst("^" + GNResolutionActivity.SIZE_TYPE1 + "=", "");
	}
}
