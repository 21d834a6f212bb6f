/*
 * Help screen with two rows that open external pages through ACTION_VIEW intents: the home page
 * and the feedback page, whose addresses come from string resources. The feedback row is hidden
 * when the enabledemo and enablethirdpartyauth resources both read "false".
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

public class GNHelpActivity extends Activity implements View.OnClickListener
{
	// Layout
	private GNTitleBar 		titleBar;
	private RelativeLayout	mWebsite;
	private RelativeLayout	mFeedback;
	private LinearLayout root;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
	    int orientation = GNSharedPreferences.getOrientation();
	    if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != orientation)
	    {
	        setRequestedOrientation(orientation);
	    }
        super.onCreate(icicle);
		setContentView(R.layout.help_activity);
		titleBar = (GNTitleBar)findViewById(R.id.help_titleBar);
		mWebsite = (RelativeLayout)findViewById(R.id.help_website);
		mFeedback = (RelativeLayout)findViewById(R.id.help_feedback);
		
		String sEnableDemo = this.getResources().getString(R.string.enabledemo);
		String sEnableThird = this.getResources().getString(R.string.enablethirdpartyauth);
		// The comparison is exact and case-sensitive, so if either resource holds any other text
		// the feedback row stays visible.
		if(sEnableDemo.equals("false") && sEnableThird.equals("false"))
				mFeedback.setVisibility(View.GONE);
		
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.set_help);
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener()
		{
			@Override
			public void leftOnClick(View view)
			{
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
		mWebsite.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		root = (LinearLayout)findViewById(R.id.help_root);
	}
	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId())
		{
			case R.id.help_website:
				// The page address is the homepage string resource, parsed as a Uri and handed to
				// whichever app handles viewing it.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(this.getResources().getString(R.string.homepage)));
				startActivity(intent);
			break;
			
			case R.id.help_feedback:
				intent = new Intent(Intent.ACTION_VIEW);
				// The same flow as the website row, but using the opinionpage resource.
				intent.setData(Uri.parse(this.getResources().getString(R.string.opinionpage)));
				startActivity(intent);
			break;
		}
	}
}
