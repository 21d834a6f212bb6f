/*
 * Chooses the remote desktop resolution as "auto", the label of a preset radio button, or a custom
 * width and height, and stores it as one string under "Resolution". The stored string is parsed in
 * onCreate to check the matching button. Checking a button in the group listener writes the new
 * value. The custom size is saved again when the screen is left by the title bar or the back key,
 * so edits typed into the two fields are kept.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

public class GNResolutionActivity extends Activity {
	
	/**
	 * Prefix of a stored custom value, which has the form "customsize=<x>x<y>".
	 */
	public final static String SIZE_TYPE1 = "customsize";
	/** resolutionActivity自定义的标题栏 */
	private GNTitleBar titleBar;
	private RadioButton autosize;
	private RadioButton customsize;
	private EditText customsize_x ;
	private EditText customsize_y ;
	private RadioGroup group;
	private RelativeLayout customsize_value;
	/**
	 * Id of the last button the listener saw checked; 0 until the first check, so
	 * SaveCustomsizeValue does nothing before then.
	 */
	private int checked_id = 0;
	/**
	 * Last known custom width and height; "*" until a stored custom value is parsed.
	 */
	private String sRX = "*";
	private String sRY = "*";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int nOrientation = GNSharedPreferences.getOrientation();
		if(ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrientation)
			setRequestedOrientation(nOrientation);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resolution_activity);
		titleBar = (GNTitleBar) findViewById(R.id.resolution_titleBar);
		autosize = (RadioButton) findViewById(R.id.autosize);
		customsize = (RadioButton) findViewById(R.id.customsize);
		customsize_value = (RelativeLayout) findViewById(R.id.customsize_value);
		customsize_x  = (EditText) findViewById(R.id.customsize_x);
		customsize_y  = (EditText) findViewById(R.id.customsize_y);		
		group = (RadioGroup) findViewById(R.id.resolution_group);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) findViewById(checkedId);
				if(null != radioButton){
					checked_id = checkedId;
					if(R.id.customsize == checked_id){
						// The fields are filled with the last known values and then read back by
						// SaveCustomsizeValue, so picking custom at once stores a complete
						// "customsize=" string.
						SetXYValue(sRX,sRY);
						SaveCustomsizeValue();
						SetXYEditable(true);	
					}
					else {
						SetXYEditable(false);
						if (R.id.autosize == checked_id)
						{
							GNSharedPreferences.setResolutionData(GNResolutionActivity.this, "Resolution", "auto");
						}
						else
						{
							// Presets are stored by their visible label, which is why the restore
							// loop below matches buttons by text.
							GNSharedPreferences.setResolutionData(GNResolutionActivity.this, "Resolution", radioButton.getText().toString());
						}
					}
				}
			}
		});
		String strRes = GNSharedPreferences.getResolutionData(this);
		strRes.toLowerCase();
		if(0 == strRes.indexOf(SIZE_TYPE1))
		{
			// 11 is the length of "customsize=". For "customsize=1024x768" this leaves "1024x768",
			// nPos is 4, sRX becomes "1024" and sRY "768". The value must contain an 'x' after the
			// prefix.
			strRes = strRes.substring(11);
			int nPos = strRes.indexOf('x');
			sRX = strRes.substring(0, nPos);
			sRY = strRes.substring(nPos + 1, strRes.length());
			// Checking the button fires the group listener, which puts sRX and sRY into the fields
			// and shows them.
			customsize.setChecked(true);
		} else if (strRes.compareToIgnoreCase("auto") == 0)
		{
			autosize.setChecked(true);
		} else {				

				int n = group.getChildCount();
				for(int i = 0; i < n ; i++)
				{
					Object object = group.getChildAt(i);
					if(object instanceof RadioButton)
					{
						RadioButton rb = (RadioButton) object;
						// The match is exact and case-sensitive; if no label matches, no button is
						// checked.
						if (rb.getText().toString().compareTo(strRes) == 0)
							rb.setChecked(true);
					}
				}
		}
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.resolution);
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() {
			@Override
			public void titleOnClick(View v) {
			}
			@Override
			public void rightOnClick(View v) {	
			}
			@Override
			public void leftOnClick(View v) {
				SaveCustomsizeValue();
				finish();
			}
		});
		
	}
	
	/**
	 * 重写返回的按钮事件
	 */
	@Override
	public void onBackPressed() {
		SaveCustomsizeValue();
		finish();
	}
	
	public void SetXYValue(String strX , String strY)
	{
		// An empty value is shown as "*", the same default the fields start from.
		if(0 == strX.length())
			strX = "*";
		if(0 == strY.length())
			strY = "*";
		customsize_x.setText(strX);
		customsize_y.setText(strY);
	}
	protected void SetXYEditable(boolean bShow)
	{
		customsize_value.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	protected void SaveCustomsizeValue()
	{
		// Only the custom choice is written here; the other choices were already stored by the
		// group listener.
		if(R.id.customsize == checked_id)
		{
			sRX = customsize_x.getText().toString();
			sRY = customsize_y.getText().toString();
			GNSharedPreferences.setResolutionData(this, "Resolution", SIZE_TYPE1 + "=" + sRX + "x" + sRY);		
		}
	}
	
}
