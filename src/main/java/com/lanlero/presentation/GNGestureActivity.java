/*
 * Lets the user pick one of three gesture modes, stored as "0", "1" or "2" under "gesture_type" in
 * the conversation status. The radio group's listener writes the selection as soon as it changes,
 * so there is no separate save step, and the title bar's left button simply finishes.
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

public class GNGestureActivity extends Activity
{
	private RadioButton	btn_old;
	private RadioButton	btn_new;
	private RadioButton	btn_oemptc;
	private RadioGroup  option_group;
	private GNTitleBar titleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    int orientation = GNSharedPreferences.getOrientation();
	    if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != orientation)
        {
            setRequestedOrientation(orientation);
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_activity);
		titleBar = (GNTitleBar)findViewById(R.id.gesture_titleBar);
		btn_old = (RadioButton)findViewById(R.id.gesture_radioBtn_old);
		btn_new = (RadioButton)findViewById(R.id.gesture_radioBtn_new);
		btn_oemptc = (RadioButton)findViewById(R.id.gesture_radioBtn_oemptc);
		option_group = (RadioGroup)findViewById(R.id.gesture_option_group);
		
		// Each choice is saved the moment it is checked; ids other than the three buttons are
		// ignored.
		option_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup select, int checkId) {
				switch (checkId) {
				case R.id.gesture_radioBtn_old:
					GNSharedPreferences.setConversationStatus(GNGestureActivity.this, "gesture_type", "0");
					break;
				case R.id.gesture_radioBtn_new:
					GNSharedPreferences.setConversationStatus(GNGestureActivity.this, "gesture_type", "1");
					break;
				case R.id.gesture_radioBtn_oemptc:
					GNSharedPreferences.setConversationStatus(GNGestureActivity.this, "gesture_type", "2");
				    break;
				default:
					break;
				}
			}
		});
				
		btn_old.setText(getResources().getString(R.string.set_gesture_old));
		btn_new.setText(getResources().getString(R.string.set_gesture_new));
		btn_oemptc.setText(getResources().getString(R.string.set_gesture_oemptc));
		
		// The stored string is parsed as an int: 1 selects the new button, 2 selects oemptc, and 0
		// or any other number selects old.
		int gesture_type = Integer.parseInt(GNSharedPreferences.getConversationStatusByKey(this, "gesture_type"));
		if(gesture_type == 1)
		{
		    btn_new.setChecked(true);
		}
		else if(gesture_type == 2)
		{
		    btn_oemptc.setChecked(true);
		}
		else
		{
		    btn_old.setChecked(true);
		}

		// The right button is hidden because every change is already saved by the listener above.
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.set_gesture);
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() {

			@Override
			public void leftOnClick(View view) {

				finish();
			}

			@Override
			public void rightOnClick(View view) {

			}

			@Override
			public void titleOnClick(View view) {

			}
		});
	}


}
