/*
 * Flattens several adapters into one position space, where each section adds a header row followed
 * by its own rows. locate maps a flat position back to a section and inner position, and every
 * other method builds on it. View types are offset per section so that recycled views never cross
 * sections, and each section's data changes are forwarded.
 */
package com.welnenia.freerdpcore.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gnway.rdp.gnway.tkpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins adapters into one list, each under a header row that shows its label.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final LayoutInflater inflater;
	private final List<String> labels = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addSection(String label, Adapter adapter) {
		labels.add(label);
		sections.add(adapter);
		// A change in any section refreshes the whole joined list.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	/** {section index, position inside that section's adapter (-1 for its header row)} */
	private int[] locate(int position) {
		int section = 0;
		// Each section spans its count plus one header row. With counts 2 and 3, position 4
		// becomes 4-3=1 in section 1, giving {1,0}; position 3 gives {1,-1}, a header. A position
		// at or past getCount runs off the list.
		while (position > sections.get(section).getCount()) {
			position -= sections.get(section).getCount() + 1;
			section++;
		}
		return new int[]{section, position - 1};
	}

	/** The label object passed to addSection for the section holding this position. */
	public String getSectionForPosition(int position) {
		return labels.get(locate(position)[0]);
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? null : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// The +1 is each section's header row.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is reserved for headers.
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return TYPE_SECTION_HEADER;
		}
		// Types are offset past the header type and every earlier section's types. If section 0
		// has 2 types, type 0 in section 1 becomes 1+2+0=3.
		int type = 1;
		for (int i = 0; i < at[0]; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section types always start at 1, so only headers are disabled.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0) {
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}
		// The list only offers a header-typed recycled view here, so the cast holds.
		TextView header = (TextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.list_header, parent, false));
		header.setText(labels.get(at[0]));
		return header;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
