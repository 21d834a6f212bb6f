/*
 * A bookmark model kept as plain fields with empty-string defaults; writeToSharedPreferences
 * stores the common fields under "bookmark." keys and lets a subclass add its own through
 * writeFields before one commit.
 */
package com.welnenia.freerdpcore.domain;

import android.content.SharedPreferences;

/**
 * A stored server entry. An id of 0 or less means it has never been stored.
 */
public class BookmarkBase {
	public static final int TYPE_MANUAL = 1;

	/**
	 * Set by the subclass constructor; the base class leaves it 0.
	 */
	protected int type;
	private long id = -1;
	private String label = "";
	private String username = "";
	private String password = "";
	private String userSet = "";

	/**
	 * Returns this object itself; callers cast the result to ManualBookmark.
	 */
	public BookmarkBase get() {
		return this;
	}

	public int getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserSet() {
		return userSet;
	}

	public void setUserSet(String userSet) {
		this.userSet = userSet;
	}

	public void writeToSharedPreferences(SharedPreferences sharedPrefs) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong("bookmark.id", id);
		editor.putString("bookmark.label", label);
		editor.putString("bookmark.username", username);
		editor.putString("bookmark.password", password);
		editor.putString("bookmark.userset", userSet);
		// Subclass keys go into the same editor, so the commit below writes them together with the
		// common ones.
		writeFields(editor);
		// commit writes synchronously, unlike apply.
		editor.commit();
	}

	protected void writeFields(SharedPreferences.Editor editor) {
	}
}
