/*
 * Lists the applications held by the shared GNAppUtil instance for one connection and starts a
 * remote session for the entry that is tapped. onCreate reads the title and connection reference
 * from the intent extras. If the first entry lacks a pid and no address is set, it closes the
 * screen; otherwise it may start icon loading, whose results arrive on the handler. A tap stores
 * device parameters on the app and requests its content, and if that succeeds it starts
 * SessionActivity for a result. The handler also runs a two-step shortcut sequence: it deletes the
 * old shortcut, then creates the new one two seconds later.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.welnenia.freerdpcore.services.LibWelneNia;
import com.lanlero.Utils.GNAppUtil;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.adapter.GNApplicationListAdapter;

import gnway.rdp.gnway.tkpro.R;

public class GNApplicationListActivity extends Activity
{
	private static final String TAG = GNApplicationListActivity.class.getSimpleName();
	/**
	 * Handler message codes used alongside GNAppUtil.Request_Success_Icon. The PRE step always
	 * posts the CREATE step.
	 */
	private static final int APP_PRE_CREATE_SHORTCUT = 10002;
	private static final int APP_CREATE_SHORTCUT = 10003;
	private GNTitleBar titleBar;
	private ListView listView;
	private GNApplicationListAdapter adapter = null;
	/**
	 * The connection reference from the launching intent, passed on to the session and to shortcut
	 * creation.
	 */
	private String curRef;
	/**
	 * The index of the app that both shortcut messages act on. It is set before the first shortcut
	 * message is sent.
	 */
	private int shortcutindex;
	private ProgressDialog progressDialog = null;
	private GNAppUtil appUtil;
	/**
	 * 应用收藏
	 */

	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			int what = msg.what;
			switch (what)
			{
				case GNAppUtil.Request_Success_Icon:
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

					break;
				case APP_PRE_CREATE_SHORTCUT:
					// The old shortcut is looked up by the name without its last extension, so
					// "Editor.exe" becomes "Editor". A name whose only dot is the first character
					// is kept whole.
					String appName = appUtil.getObjApp(shortcutindex).getAppName();
					int end = appName.lastIndexOf('.');
					if (end > 0)
						appName = appName.substring(0, end);
					appUtil.deleteShortCut(GNApplicationListActivity.this, appName);
					handler.sendEmptyMessageDelayed(APP_CREATE_SHORTCUT, 2000);
					break;
				case APP_CREATE_SHORTCUT:
					String DeviceID = Settings.Secure.getString(
					        getContentResolver(), Settings.Secure.ANDROID_ID);
					String gnLink = LibWelneNia.getGNLink(appUtil.getObjApp(shortcutindex)
					        .getGnrUri(), DeviceID);
					// A shortcut is created only when the generated link is longer than 32
					// characters and the app has an icon. In every case the progress dialog is
					// then closed and dropped.
					if (gnLink.length() > 32)
					{
						Bitmap bitmap = appUtil.getObjApp(shortcutindex).getBitmap();
						if (bitmap != null)
						{
							String _appName = appUtil.getObjApp(shortcutindex).getAppName();
							appUtil.createShortCut(
							        GNApplicationListActivity.this, _appName, bitmap,
							        gnLink, curRef);
						}
					}
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		int nOrientation = GNSharedPreferences.getOrientation();
		// Unlike the other screens, this one requests the saved orientation even when it is the
		// sensor value.
		setRequestedOrientation(nOrientation);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_list_activity);
		titleBar = (GNTitleBar) findViewById(R.id.application_list_titleBar);
		listView = (ListView) findViewById(R.id.application_list_listView);
		Intent intent = this.getIntent();
		if (intent == null)
		{
			this.finish();
			return;
		}
		Bundle bundle = intent.getExtras();
		String title = bundle.getString("itemName");
		curRef = bundle.getString("conRef");

        titleBar.setLeftButtonText(R.string.logout);
        
        titleBar.setTitleText(title);	
        
		titleBar.setRightButtonGone();
		appUtil = GNAppUtil.getInstance(this);
		// The size check comes first, so get(0) is never called on an empty list.
		if (appUtil.getObjApps().size() > 0
		        && appUtil.getObjApps().get(0).getParam("pid").isEmpty()
		        && appUtil.getAddress().isEmpty())
		{
			appUtil.terminateGetIcons();
			adapter = null;
			this.finish();
			return;
		}
		if (adapter == null)
		{
			adapter = new GNApplicationListAdapter(this, appUtil.getObjApps());
		}
		listView.setCacheColorHint(50);
		listView.setAdapter(adapter);
		// Icons are fetched only for entries without a pid. Each Request_Success_Icon message
		// redraws the adapter.
		if (appUtil != null && appUtil.getObjApps().size() > 0
		        && appUtil.getObjApps().get(0).getParam("pid").isEmpty())
		{
			appUtil.getAllIcons(handler);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			        long arg3)
			{
				// Passes the text view id, which selects the session branch of OnListItemClick.
				OnListItemClick(arg2, R.id.application_listView_textView);
			}
		});
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener()
		{
			
			@Override
			public void titleOnClick(View v)
			{
			}
			
			@Override
			public void rightOnClick(View v) 
			{
				
			}
			
			@Override
			public void leftOnClick(View v) 
			{
				appUtil.terminateGetIcons();
				GNApplicationListActivity.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A session that ends canceled, or without setting a result, also closes this list.
		if (resultCode == RESULT_CANCELED)
		{
			this.finish();
			return;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving the list stops the icon loading as the logout button does. A list that is only
		// recreated leaves it running, because getAllIcons starts no second one while it runs.
		if (isFinishing() && appUtil != null)
			appUtil.terminateGetIcons();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void OnListItemClick(int index, int id)
	{
		if (id == R.id.application_listView_textView)
		{
			appUtil.setCurrentAppIndex(index);
			String android_ID = Settings.Secure.getString(
			        getContentResolver(), Settings.Secure.ANDROID_ID);
			String android_Name = Build.MODEL.replace(" ", "");
			String android_Version = getResources().getString(
			        R.string.CurrVersion);
			// The device id, the model name without spaces and the app version are stored on the
			// entry before requestGnrContent runs. A false result leaves the user on the list.
			appUtil.getObjApp(index).setParam("android_id", android_ID);
			appUtil.getObjApp(index).setParam("android_name", android_Name);
			appUtil.getObjApp(index).setParam("android_version", android_Version);
			boolean bret = appUtil.requestGnrContent(index);
			if (bret)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				bundle.putString("conRef", curRef);
				intent.putExtras(bundle);
				intent.setClass(this, SessionActivity.class);
				// Request code 0. onActivityResult closes this list when the session returns
				// RESULT_CANCELED.
				startActivityForResult(intent, 0);
			}
		} else
		{
			// Any other id starts the shortcut sequence. The dialog is built once and reused, and
			// the work runs when the handler takes the queued message.
			appUtil.setCurrentAppIndex(index);
			shortcutindex = index;
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getResources().getString(R.string.onprogress));
			}
			progressDialog.show();
			handler.sendEmptyMessage(APP_PRE_CREATE_SHORTCUT);
		}
	}
	
}
