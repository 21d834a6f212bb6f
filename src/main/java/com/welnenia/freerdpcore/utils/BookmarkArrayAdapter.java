/*
 * Fills each row from the given layout with a bookmark's label and host:port and wires its
 * drop-down to a GNAppDropDownListener. Both the listener and the row tag carry the same reference
 * string. remove(long) deletes by id through ArrayAdapter.
 */
package com.welnenia.freerdpcore.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlero.Utils.GNAppDropDownListener;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;

import gnway.rdp.gnway.tkpro.R;

import java.util.List;

/**
 * Bookmark rows: label, host:port and a drop-down anchor. Each row's tag is its bookmark's
 * reference string.
 */
public class BookmarkArrayAdapter extends ArrayAdapter<BookmarkBase> {
	private final int resource;

	public BookmarkArrayAdapter(Context context, int resource, List<BookmarkBase> objects) {
		super(context, resource, objects);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is offered.
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		BookmarkBase bookmark = getItem(position);
		// Every item is assumed to be a ManualBookmark.
		ManualBookmark manualBookmark = (ManualBookmark) bookmark.get();
		String refStr = ConnectionReference.getManualBookmarkReference(bookmark.getId());
		((TextView) view.findViewById(R.id.bookmark_text1)).setText(bookmark.getLabel());
		((TextView) view.findViewById(R.id.bookmark_text2)).setText(manualBookmark.getHostname() + ":" + manualBookmark.getPort());
		// A new listener is set on each bind, replacing the one a recycled row kept from its
		// earlier position.
		view.findViewById(R.id.bookmark_dropdown).setOnClickListener(new GNAppDropDownListener(getContext(), this, refStr));
		view.setTag(refStr);
		return view;
	}

	public void remove(long bookmarkId) {
		// The first item with a matching id is removed; with no match the list stays unchanged.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId() == bookmarkId) {
				remove(getItem(i));
				// Returning right away avoids continuing the loop over a list that has just
				// changed.
				return;
			}
		}
	}
}
