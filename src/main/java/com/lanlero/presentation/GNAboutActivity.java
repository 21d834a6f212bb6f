/*
 * Shows the about screen. It applies the saved orientation unless that is the sensor value, then
 * inflates the layout. It hides the contact row when the enabledemo string is "false". Of the
 * title bar's buttons, only the left one does anything: it closes the screen.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

public class GNAboutActivity extends Activity
{
    private GNTitleBar mTitleBar;
    private RelativeLayout mContack;
    
    private ImageView mLogo;
    private ViewGroup mExt;
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	// The orientation is requested before the layout is set. When the saved value is
    	// SCREEN_ORIENTATION_SENSOR it is not passed on, so the activity keeps whatever
    	// orientation it already requests.
    	int nOrientation = GNSharedPreferences.getOrientation();
    	if(ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrientation)
			setRequestedOrientation(nOrientation);
    	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.about_activity);
    	
    	// titlebar
     	mTitleBar = (GNTitleBar)findViewById(R.id.titleBar);
     	mContack = (RelativeLayout)findViewById(R.id.about_contack_layout);
     	
     	// 在线服务演示按钮
        String strMode = getResources().getString(R.string.enabledemo);
    	// The value is compared as text, so any value other than exactly "false" leaves the
    	// contact row visible.
    	if (strMode.equals("false"))
    	{
    		mContack.setVisibility(View.GONE);
    	}
     	
     	mTitleBar.setRightButtonGone();
     	mTitleBar.setTitleText(R.string.set_about);
    	mTitleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener()
    	{
			@Override
			public void rightOnClick(View v)
			{
			}
			@Override
			public void leftOnClick(View v)
			{
				finish();
			}
			@Override
			public void titleOnClick(View v)
			{
			}
		});
    	
 		mLogo = (ImageView) findViewById(R.id.about_logo);
 		mExt = (ViewGroup) findViewById(R.id.about_ext);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
