/*
 * Walks a view tree depth first and gives each edit field the second size and every other text
 * view the first, recursing into nested groups.
 */
package com.lanlero.Utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sets the text sizes GNAdjustViewSize picked on every text view of a view tree.
 */
public class GNAdjustSetView extends GNAdjustViewSize {

	public GNAdjustSetView(Activity context) {
		super(context);
	}

	@Override
	protected boolean LoopAdjustView(ViewGroup vg, float fTextSize, float fEditSize) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			// EditText is a TextView subclass, so it must be tested first or edit fields would get
			// the plain text size.
			if (child instanceof EditText) {
				((EditText) child).setTextSize(fEditSize);
			} else if (child instanceof TextView) {
				((TextView) child).setTextSize(fTextSize);
			} else if (child instanceof ViewGroup) {
				LoopAdjustView((ViewGroup) child, fTextSize, fEditSize);
			}
		}
		// Always reports success.
		return true;
	}
}
