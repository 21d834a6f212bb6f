/*
 * Shows the current resolution and orientation settings as labels and opens GNResolutionActivity
 * or GNOrientationActivity when their rows are tapped. Both child screens are started for a result
 * with the same request code. On return, RefreshView rebuilds the labels from GNSharedPreferences,
 * so this screen only displays the values and never edits them itself.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

public class GNDisplayActivity extends Activity implements View.OnClickListener
{
	// Layout
	private GNTitleBar 		titleBar;
	private RelativeLayout	mResolution;
	private RelativeLayout	mDirection;
	private TextView		mResolutionText;
	private TextView		mDirectionText;

	// Constants
	private static final int DISPLAY_REQUEST_CODE = 1000;

	@Override
	protected void onCreate(Bundle icicle)
	{
	    // Requested before super.onCreate so the window starts in the stored orientation, and
	    // SCREEN_ORIENTATION_SENSOR is not requested here.
	    int orientation = GNSharedPreferences.getOrientation();
	    if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != orientation)
        {
            setRequestedOrientation(orientation);
        }
		super.onCreate(icicle);
		setContentView(R.layout.dispaly_activity);
		titleBar =(GNTitleBar)findViewById(R.id.display_titleBar);
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.set_display);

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
		
		mResolution = (RelativeLayout)findViewById(R.id.display_resolution);
		mDirection = (RelativeLayout)findViewById(R.id.display_direction);
		
		mResolution.setOnClickListener(this);
		mDirection.setOnClickListener(this);

		mResolutionText = (TextView)findViewById(R.id.display_resolution_optionText);
		mDirectionText = (TextView)findViewById(R.id.display_direction_optionText);

		RefreshView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Reapplies the stored orientation on every return, including SCREEN_ORIENTATION_SENSOR,
        // so a choice made in the orientation screen takes effect here too. The result code and
        // data are ignored, and the labels are refreshed either way.
        setRequestedOrientation(GNSharedPreferences.getOrientation());
        super.onActivityResult(requestCode, resultCode, data);
		RefreshView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View view) 
	{
		Intent intent = null;

		switch (view.getId()) 
		{
		case R.id.display_resolution:
			intent = new Intent(this, GNResolutionActivity.class);
			this.startActivityForResult(intent, DISPLAY_REQUEST_CODE);
			break;

		case R.id.display_direction:
			intent = new Intent(this, GNOrientationActivity.class);
			this.startActivityForResult(intent, DISPLAY_REQUEST_CODE);
			break;
		}
	}

	private void RefreshView()
	{
		String sResolution;
		int nPos;

		// A value that starts with "customsize=" shows only the text after the prefix, so
		// "customsize=1024x768" shows "1024x768". A value of "auto" in any case shows the
		// localized autosize text, and any other value is shown exactly as stored.
		sResolution = GNSharedPreferences.getResolutionData(this);
		nPos = sResolution.indexOf("customsize=");
		if (nPos == 0)
			sResolution = sResolution.substring(nPos + "customsize=".length());
		else if (sResolution.equalsIgnoreCase("auto"))
			sResolution = getString(R.string.autosize);
		mResolutionText.setText(sResolution);

        // The return value is not used; the label comes from getOrientation(). Anything other than
        // landscape or portrait, including SCREEN_ORIENTATION_SENSOR, shows auto.
        GNSharedPreferences.getOrientationData(this);
        String sDirection = "";
        switch (GNSharedPreferences.getOrientation())
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                sDirection = getString(R.string.landscape);
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                sDirection = getString(R.string.portrait);
                break;

            default:
                sDirection = getString(R.string.auto);
                break;
        }
        mDirectionText.setText(sDirection);
	}
}
