/*
 * Sorts the screen into a resolution class once, at construction. Each AdjustView call maps that
 * class to a text size and an edit-field size, which a subclass applies to a view tree through
 * LoopAdjustView.
 */
package com.lanlero.Utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

public abstract class GNAdjustViewSize {

	public static final int RESOLUTION_UNKNOWN  = -1;
	public static final int RESOLUTION_LOW      = 0;
	public static final int RESOLUTION_NORMAL   = 1;
	public static final int RESOLUTION_MIDDLE   = 2;
	public static final int RESOLUTION_HIGH     = 3;

	protected DisplayMetrics metrics;

	protected Activity context;
	protected int resolution;

	public GNAdjustViewSize(Activity context) {
		this.context = context;
		metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int maxLen = Math.max(metrics.widthPixels, metrics.heightPixels);
		int minLen = Math.min(metrics.widthPixels, metrics.heightPixels);
		// The longer and shorter screen sides are compared, so orientation does not matter:
		// 1280x720 passes both tests and is HIGH, 800x480 fails the second test and is NORMAL, and
		// 480x320 is LOW. MIDDLE is never assigned here.
		if (maxLen > 480 && minLen > 320)
		{
			// check better resolution
			if (maxLen > 854 && minLen > 480)
				resolution = RESOLUTION_HIGH;
			else
				resolution = RESOLUTION_NORMAL;
		}
		else
			resolution = RESOLUTION_LOW;
	}
	
	public boolean AdjustView(ViewGroup vg, boolean bForce) {
		// bForce refreshes metrics only; resolution keeps its constructor value.
		if(bForce)
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float fTextSize, fEditSize;
        switch (resolution)
        {
        case RESOLUTION_LOW:
        	fTextSize = 18;
        	fEditSize = 16;
        	break;
        case RESOLUTION_NORMAL:
        	fTextSize = 22;
        	fEditSize = 20;
        	break;
        case RESOLUTION_MIDDLE:
        case RESOLUTION_HIGH:
        	fTextSize = 24;
        	fEditSize = 22;
        	break;
        default:
        	fTextSize = 18;
        	fEditSize = 16;
        	break;
        }
        
        // The subclass result is ignored, so AdjustView returns true in every case.
        LoopAdjustView(vg, fTextSize, fEditSize);
		return true;
	}
	
	protected abstract boolean LoopAdjustView(ViewGroup vg, float fTextSize, float fEditSize);
	
	public int getResolution() {
		return resolution;
	}
	
}
