/*
 * Main settings screen: a list of rows, each opening a sub-screen for display, session, gesture,
 * printer, cache folder, app log, help or about. One click listener dispatches on the row's view
 * id. The screen also shows the stored printer name and the alias of the sync file path. It
 * refreshes both values and the orientation when a screen started for a result returns, which
 * applies to the display and printer screens.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlero.Utils.GNSharedPreferences;

import gnway.rdp.gnway.tkpro.R;

public class GNSetActivity extends Activity {
	
	/** 自定义的标题栏 */
	private GNTitleBar titleBar;
	
	private RelativeLayout layout_display;
	private RelativeLayout layout_conversation;
	private RelativeLayout layout_gesture;
	private RelativeLayout layout_print;
	private RelativeLayout layout_cache;
	private RelativeLayout layout_about;
	private RelativeLayout layout_log;
	private RelativeLayout layout_help;
	
	private TextView textview_printname;
	private TextView textview_path_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int nOrientation = GNSharedPreferences.getOrientation();
		if(ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrientation)
			setRequestedOrientation(nOrientation);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity);
		titleBar = (GNTitleBar) findViewById(R.id.set_titleBar);
		layout_display = (RelativeLayout) findViewById(R.id.set_display);
		layout_conversation = (RelativeLayout) findViewById(R.id.set_conversation);
		layout_gesture = (RelativeLayout) findViewById(R.id.set_gesture);
		layout_print = (RelativeLayout) findViewById(R.id.set_print);
		layout_cache = (RelativeLayout) findViewById(R.id.set_cache);
		layout_log = (RelativeLayout) findViewById(R.id.set_app_log);
		layout_help = (RelativeLayout) findViewById(R.id.set_help);
		
		textview_printname = (TextView) findViewById( R.id.print_value_textview);
		textview_path_value = (TextView) findViewById(R.id.cache_value_textview);
		
		// Resource strings are compared as text. The help row and its separator are hidden when
		// demo mode is "false" or third-party auth is "true".
		String sEnableThird = getResources().getString(R.string.enablethirdpartyauth);
		if(getResources().getString(R.string.enabledemo).equals("false") || sEnableThird.equals("true"))
		{
			layout_help.setVisibility(View.GONE);
	        ((TextView)findViewById(R.id.set_help_seg)).setVisibility(View.GONE);
		}
		layout_about = (RelativeLayout) findViewById(R.id.set_about);
				
		// One listener instance serves all rows; it tells them apart by view id.
		ListClickListener listener = new ListClickListener();
		layout_display.setOnClickListener(listener);
		layout_conversation.setOnClickListener(listener);
		layout_gesture.setOnClickListener(listener);
		layout_print.setOnClickListener(listener);
		layout_cache.setOnClickListener(listener);
		layout_log.setOnClickListener(listener);
		layout_help.setOnClickListener(listener);
		layout_about.setOnClickListener(listener);
		titleBar.setRightButtonGone();
		titleBar.setTitleText(R.string.set);
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() {
			@Override
			public void titleOnClick(View v) {}
			@Override
			public void rightOnClick(View v) {}
			@Override
			public void leftOnClick(View v) {
				finish();
			}
		});	
		RefreshView();
	}
	/**
	 * Builds an explicit intent for the clicked row's screen. Only display and printer are started
	 * for a result; the others return without refreshing this screen.
	 */
	class ListClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) 
			{
				case R.id.set_display:
					{
						intent.setClass(GNSetActivity.this, GNDisplayActivity.class);
						// Started for a result so that, on return, onActivityResult picks up an
						// orientation changed on the display screen.
						GNSetActivity.this.startActivityForResult(intent, 100);
					}
					break;
				case R.id.set_conversation:
					{
						intent.setClass(GNSetActivity.this, GNConversationActivity.class);
						GNSetActivity.this.startActivity(intent);
					}
					break;
				case R.id.set_gesture:
					{
						intent.setClass(GNSetActivity.this, GNGestureActivity.class);
						GNSetActivity.this.startActivity(intent);
					}
					break;
				case R.id.set_print:
					{
						intent.setClass(GNSetActivity.this, GNBlueToothActivity.class);
						// Started for a result so a printer picked over Bluetooth shows in the
						// print row on return.
						GNSetActivity.this.startActivityForResult(intent, 0);
					}
					break;
				case R.id.set_cache:
					{
						intent.setClass(GNSetActivity.this, GNExplorerActivity.class);
						GNSetActivity.this.startActivity(intent);
					}
					break;
				case R.id.set_app_log:
					{
						intent.setClass(GNSetActivity.this, GNAppLogActivity.class);
						GNSetActivity.this.startActivity(intent);
					}
					break;
				case R.id.set_help:
					{
						intent.setClass(GNSetActivity.this, GNHelpActivity.class);
						GNSetActivity.this.startActivity(intent);
					}
					break;
				case R.id.set_about:
					{
						intent.setClass(GNSetActivity.this, GNAboutActivity.class);
						GNSetActivity.this.startActivity(intent);
					}
					break;
			}	
		   
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Applied without the SCREEN_ORIENTATION_SENSOR check used in onCreate. The request code
		// and result are not looked at, so either returning screen triggers this.
		setRequestedOrientation(GNSharedPreferences.getOrientation());
		RefreshView();
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void RefreshView()
	{
		// Printer name shown in the print row, read from the stored extension data under
		// "printname".
		String strTemp = GNSharedPreferences.getExpandComponentData(this , "printname");
		this.textview_printname.setText(strTemp);
		
		// Shows the alias for the stored sync file path rather than the raw path.
		strTemp = GNSharedPreferences.getGNESLPathAlias(this, GNSharedPreferences.getSyncFilePath(this));
		this.textview_path_value.setText(strTemp);
	}
	
}
