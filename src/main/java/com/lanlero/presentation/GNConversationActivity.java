/*
 * Shows the session settings screen: boolean options as check boxes and a scale rate as one of
 * four radio buttons. All of them are loaded from GNSharedPreferences.getConversationStatus in
 * onCreate and written back key by key in saveChange. Values travel as the strings "true"/"false"
 * and "2" to "5", so each key read in onCreate must match the key written in saveChange. Changes
 * live only in the widgets until the title bar's left button or the Back key calls saveChange;
 * nothing else in the class stores them. The scale check box also shows or hides the rate group
 * while the screen is open.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

import java.util.Map;

public class GNConversationActivity extends Activity {
	/**
	 * Each check box mirrors one "true"/"false" entry of the conversation status map, and the
	 * pairing of field to key is fixed in both onCreate and saveChange.
	 */
	private CheckBox 	 con_checkBox_exit = null;
	private CheckBox 	 con_checkBox_screenoff_disconnect = null;
	private CheckBox 	 con_checkBox_force_reconn_session = null;
	private CheckBox 	 con_checkBox_reconn_session = null;
	private CheckBox 	 con_checkBox_display_login_bg = null;
	private CheckBox 	 con_checkBox_keyboard_display = null;
	private CheckBox 	 con_checkBox_keyboard_hide = null;
	private CheckBox 	 con_checkBox_scan = null;
	private CheckBox 	 con_checkBox_virtual_mouse = null;
	
	private CheckBox	 con_checkBox_scale = null;
	/**
	 * Holds the rate radio buttons and is visible only while con_checkBox_scale is checked.
	 */
	private RelativeLayout	 scalerate = null;
	
	/**
	 * Choices for the scale rate, read and written under "scalerate" as "2", "3", "4" and "5".
	 */
	private RadioButton	 rate_two = null;
	private RadioButton	 rate_three = null;
	private RadioButton	 rate_four = null;
	private RadioButton	 rate_five = null;

	private GNTitleBar 	 titleBar;
	private LinearLayout root;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // The stored orientation is requested before super.onCreate so the window starts in it,
	    // and SCREEN_ORIENTATION_SENSOR is not requested at all.
	    int orientation = GNSharedPreferences.getOrientation();
	    if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != orientation)
	    {
	        setRequestedOrientation(orientation);
	    }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_activity);
		root = (LinearLayout)findViewById(R.id.con_root);
		con_checkBox_exit = (CheckBox)findViewById(R.id.con_checkBox_exit);
		con_checkBox_screenoff_disconnect = (CheckBox)findViewById(R.id.con_checkBox_screenoff_disconnect);
		con_checkBox_force_reconn_session	= (CheckBox)findViewById(R.id.con_checkBox_force_reconn_session);
		con_checkBox_reconn_session	= (CheckBox)findViewById(R.id.con_checkBox_reconn_session);
		con_checkBox_display_login_bg	= (CheckBox)findViewById(R.id.con_checkBox_display_login_bg);
		con_checkBox_keyboard_display	= (CheckBox)findViewById(R.id.con_checkBox_keybaord_display);
		con_checkBox_keyboard_hide	= (CheckBox)findViewById(R.id.con_checkBox_keybaord_hide);
		con_checkBox_scan		= (CheckBox)findViewById(R.id.con_checkBox_scan);
		con_checkBox_virtual_mouse  = (CheckBox)findViewById(R.id.con_checkBox_virtual_mouse);
		
		con_checkBox_scale   = (CheckBox)findViewById(R.id.con_checkBox_Dclickscale);
		scalerate    = (RelativeLayout)findViewById(R.id.con_scalerate);
		
		rate_two     = (RadioButton)findViewById(R.id.con_scalerate_two);
		rate_three     = (RadioButton)findViewById(R.id.con_scalerate_three);
		rate_four     = (RadioButton)findViewById(R.id.con_scalerate_four);
		rate_five     = (RadioButton)findViewById(R.id.con_scalerate_five);

		titleBar = (GNTitleBar)findViewById(R.id.con_titleBar);
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.set_conversation);

		Map<String, String> status;
		
		// An option is checked only when its stored string equals "true" ignoring case, so "TRUE"
		// also counts, while any other text leaves the box unchecked.
		status = GNSharedPreferences.getConversationStatus(this);
		con_checkBox_exit.setChecked(status.get("exit_before").compareToIgnoreCase("true") == 0);
		con_checkBox_screenoff_disconnect.setChecked(status.get("screen_disconnect").compareToIgnoreCase("true") == 0);		
		con_checkBox_force_reconn_session.setChecked(status.get("force_reconn_session").compareToIgnoreCase("true") == 0);
		con_checkBox_reconn_session.setChecked(status.get("reconn_session").compareToIgnoreCase("true") == 0);
		con_checkBox_display_login_bg.setChecked(status.get("display_login_bg").compareToIgnoreCase("true") == 0);
		con_checkBox_keyboard_display.setChecked(status.get("auto_kb_display").compareToIgnoreCase("true") == 0);
		con_checkBox_keyboard_hide.setChecked(status.get("auto_kb_hide").compareToIgnoreCase("true") == 0);
		con_checkBox_scan.setChecked(status.get("repeat_scan").compareToIgnoreCase("true") == 0);
		con_checkBox_virtual_mouse.setChecked(status.get("virtual_mouse").compareToIgnoreCase("true") == 0);
		con_checkBox_scale.setChecked(status.get("clickscale").compareToIgnoreCase("true") == 0);
		
		// The rate is matched exactly, and anything other than "5", "4" or "3", for example "2" or
		// "7", falls back to the two button.
		String sRate = status.get("scalerate");
		if(sRate.compareTo("5") == 0)
			rate_five.setChecked(true);
		else if(sRate.compareTo("4") == 0)
			rate_four.setChecked(true);
		else if(sRate.compareTo("3") == 0)
			rate_three.setChecked(true);
		else
			rate_two.setChecked(true);
		
		// Initial visibility has to be set here because the listener below is attached after the
		// setChecked call above, so it reacts only to later taps.
		if(con_checkBox_scale.isChecked())
			scalerate.setVisibility(View.VISIBLE);
		else
			scalerate.setVisibility(View.GONE);
		
		con_checkBox_scale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
					scalerate.setVisibility(View.VISIBLE);
				else
					scalerate.setVisibility(View.GONE);
				
				// Asks the root layout to redraw after the rate group appears or disappears.
				root.invalidate();
			}
		});

		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener()
		{
			@Override
			public void leftOnClick(View view)
			{
				// Saving before finish is what stores the widgets' state, since the left button is
				// one of only two routes into saveChange.
				saveChange();
				finish();
			}

			@Override
			public void rightOnClick(View view)
			{	
			}

			@Override
			public void titleOnClick(View view)
			{
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves first and then falls through to the default handling. Other keys are passed
		// on without saving.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			saveChange();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Turns every widget into its stored string and writes each one under its key, with one
	 * setConversationStatus call per key. All eleven keys are written on every call, changed or
	 * not.
	 */
	private void saveChange() 
	{
		String exit_before = con_checkBox_exit.isChecked() ? "true" : "false";
		String screen_disconnect = con_checkBox_screenoff_disconnect.isChecked() ? "true" : "false";
		String force_reconn_session = con_checkBox_force_reconn_session.isChecked() ? "true" : "false";
		String reconn_session = con_checkBox_reconn_session.isChecked() ? "true" : "false";
		String display_login_bg = con_checkBox_display_login_bg.isChecked() ? "true" : "false";
		String auto_kb_display = con_checkBox_keyboard_display.isChecked() ? "true" : "false";
		String auto_kb_hide = con_checkBox_keyboard_hide.isChecked() ? "true" : "false";
		String repeat_scan = con_checkBox_scan.isChecked() ? "true" : "false";
		String virtual_mouse = con_checkBox_virtual_mouse.isChecked() ? "true" : "false";
		String clickscale = con_checkBox_scale.isChecked() ? "true" : "false";
		
		String scalerateVal;
		// Mirrors the read in onCreate: the first checked button from five downward wins, and when
		// none of five, four or three is checked the value is "2". For example, with rate_four
		// checked, "4" is stored, and onCreate reselects rate_four next time.
		if(rate_five.isChecked())
			scalerateVal = "5";
		else if(rate_four.isChecked())
			scalerateVal = "4";
		else if(rate_three.isChecked())
			scalerateVal = "3";
		else
			scalerateVal = "2";

		GNSharedPreferences.setConversationStatus(this, "exit_before", exit_before);
		GNSharedPreferences.setConversationStatus(this, "screen_disconnect", screen_disconnect);
		GNSharedPreferences.setConversationStatus(this, "force_reconn_session", force_reconn_session);
		GNSharedPreferences.setConversationStatus(this, "reconn_session", reconn_session);
		GNSharedPreferences.setConversationStatus(this, "display_login_bg", display_login_bg);
		GNSharedPreferences.setConversationStatus(this, "auto_kb_display", auto_kb_display);
		GNSharedPreferences.setConversationStatus(this, "auto_kb_hide", auto_kb_hide);
		GNSharedPreferences.setConversationStatus(this, "repeat_scan", repeat_scan);
		GNSharedPreferences.setConversationStatus(this, "virtual_mouse", virtual_mouse);
		GNSharedPreferences.setConversationStatus(this, "clickscale", clickscale);
		GNSharedPreferences.setConversationStatus(this, "scalerate", scalerateVal);
	}
}
