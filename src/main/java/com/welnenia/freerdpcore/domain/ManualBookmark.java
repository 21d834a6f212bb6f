package com.welnenia.freerdpcore.domain;

import android.content.SharedPreferences;

/**
 * A server entered by hand: host name and port.
 */
public class ManualBookmark extends BookmarkBase {
	private String hostname = "";
	private int port = 80;

	public ManualBookmark() {
		type = TYPE_MANUAL;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/** The host name as the user typed it. */
	public String getInputHostName() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	protected void writeFields(SharedPreferences.Editor editor) {
		editor.putString("bookmark.hostname", hostname);
		editor.putInt("bookmark.port", port);
	}
}
