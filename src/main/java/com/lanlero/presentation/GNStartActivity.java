/*
 * Splash screen that applies the stored orientation, plays the start animation on the logo and
 * description views, then opens HomeActivity and finishes itself.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welnenia.freerdpcore.presentation.HomeActivity;
import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

public class GNStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The returned map is not used; the call only runs before the orientation value is read.
		GNSharedPreferences.getOrientationData(GNStartActivity.this);
		int nOri = GNSharedPreferences.getOrientation();
		if(ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOri)
			setRequestedOrientation(nOri);
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.start_anim);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent(GNStartActivity.this, HomeActivity.class);
				startActivity(intent);
				// Finishing here takes the splash screen off the back stack, so going back from
				// the home screen does not show it again.
				finish();
			}
		});
		
		View vDesc = findViewById(R.id.start_desc);
		View vLogo = findViewById(R.id.start_logo);
		
		// Both views share one Animation instance, so the end listener drives the switch to
		// HomeActivity.
		vDesc.setAnimation(animation);
		vLogo.setAnimation(animation);
	}

}
