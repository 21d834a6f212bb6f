/*
 * Lets the user choose automatic, landscape or portrait orientation with a radio group, stores the
 * choice through GNSharedPreferences and applies it to this screen at once. On creation it applies
 * the stored orientation, inflates the layout and registers the group listener. It then restores
 * the checked button from the stored map of three flags. The left title button closes the screen.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

import java.util.Map;

public class GNOrientationActivity extends Activity {
	
	/** orientationActivity自定义的标题栏 */
	private GNTitleBar titleBar;
	private RadioButton btn_auto;
	private RadioButton btn_horizontal;
	private RadioButton btn_vertical;
	private RadioGroup option_group;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before super.onCreate so the window starts in the stored
		// orientation; a stored SCREEN_ORIENTATION_SENSOR leaves the request untouched.
		int nOrientation = GNSharedPreferences.getOrientation();
		if(ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrientation)
			setRequestedOrientation(nOrientation);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orientation_activity);
		titleBar = (GNTitleBar) findViewById(R.id.orientation_titleBar);
		btn_auto = (RadioButton) findViewById(R.id.orientation_radioBtn_auto);
		btn_horizontal = (RadioButton) findViewById(R.id.orientation_radioBtn_horizontal);
		btn_vertical = (RadioButton) findViewById(R.id.orientation_radioBtn_vertical);
		option_group = (RadioGroup) findViewById(R.id.orientation_option_group);
		// The listener is registered before the buttons are restored below, so restoring a checked
		// button fires it and writes the same choice back.
		option_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// All three flags are cleared before the chosen one is set, so at most one flag
				// stays true after any change.
				GNSharedPreferences.setOrientationData(GNOrientationActivity.this, "auto", false);
				GNSharedPreferences.setOrientationData(GNOrientationActivity.this, "landscape", false);
				GNSharedPreferences.setOrientationData(GNOrientationActivity.this, "portrait", false);
				switch (checkedId) {
				case R.id.orientation_radioBtn_auto:
					GNSharedPreferences.setOrientationData(GNOrientationActivity.this, "auto", true);
					// The orientation applied is whatever GNSharedPreferences.cfgOrientation holds
					// right after the flag write, so this screen turns immediately instead of
					// waiting for the next start.
					setRequestedOrientation(GNSharedPreferences.cfgOrientation);
					break;
				case R.id.orientation_radioBtn_horizontal:
					GNSharedPreferences.setOrientationData(GNOrientationActivity.this, "landscape", true);
					setRequestedOrientation(GNSharedPreferences.cfgOrientation);
					break;
				case R.id.orientation_radioBtn_vertical:
					GNSharedPreferences.setOrientationData(GNOrientationActivity.this, "portrait", true);
					setRequestedOrientation(GNSharedPreferences.cfgOrientation);
					break;
				default:
					break;
				}
			}
		});
		btn_auto.setText(getResources().getString(R.string.auto));
		btn_horizontal.setText(getResources().getString(R.string.landscape));
		btn_vertical.setText(getResources().getString(R.string.portrait));
		Map<String, Boolean> map = GNSharedPreferences.getOrientationData(this);
		// Each of the three keys must be in the map, because get returns a Boolean that is unboxed
		// into setChecked.
		btn_auto.setChecked(map.get("auto"));
		btn_horizontal.setChecked(map.get("landscape"));
		btn_vertical.setChecked(map.get("portrait"));
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.direction);
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() {
			@Override
			public void titleOnClick(View v) {	}
			@Override
			public void rightOnClick(View v) {	}
			@Override
			public void leftOnClick(View v) {
				finish();
			}
		});
			
	}

}
