/*
 * Shows log-file statistics and lets the user step through monthly routine log files. onCreate
 * keeps a year/month cursor that starts at the current month. onRefreshInfo counts the files in
 * the logcat and routine folders under the log path, plus the .zip files at its top level. The
 * plus and minus controls move the cursor by one month only if a routine log exists for the target
 * month, and tapping the date opens that month's file. A static handler on the main looper hides
 * the progress dialog, may show a toast, and refreshes the counts.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.Utils.MIME_TYPE;

import gnway.rdp.gnway.tkpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GNAppLogActivity extends Activity implements View.OnClickListener
{
    private GNTitleBar title_bar;
    private RelativeLayout mUpload;
    private RelativeLayout mLogLevel;
    private TextView mLogInfo;
    private TextView mDataMinus;
    private TextView mDataAdd;
    private TextView mDataText;
    
    private Spinner mySpinner;
    private ArrayAdapter<String> adapter;
    private List<String> list = new ArrayList<String>();
    
    private String mLogPath;
    private Toast mtoast = null;
    private ProgressDialog mDialog;
    
    private int nCount = 0;
    private int mYear;
    private int mMonth;
    
    /**
     * Static so that other classes can post to it. It is assigned in onCreate only when null and
     * is set back to null in onDestroy, so it is null whenever no log screen exists.
     */
    public static EHandler mHandler;
    public class EHandler extends Handler
    {
        private EHandler(Looper looper)
        {
            super(looper);
        }
 
        @Override
        public void handleMessage(Message msg)
        {
            // msg.obj is cast to String. A null or empty text shows no toast, but the counts are
            // refreshed in every case.
            mDialog.hide();
            
            String sMsg = (String)msg.obj;
            if((null != sMsg) && !sMsg.isEmpty())
                Toast.makeText(GNAppLogActivity.this, sMsg, Toast.LENGTH_SHORT).show();
            
            onRefreshInfo();
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{    	
    	// As on the about screen, the sensor value is not requested, which leaves the activity's
    	// current setting in place.
    	int nOrientation = GNSharedPreferences.getOrientation();
    	if(ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrientation)
			setRequestedOrientation(nOrientation);
    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_log_activity);
		
		// titlebar
		mUpload = (RelativeLayout) findViewById(R.id.log_upload);
		mLogLevel = (RelativeLayout) findViewById(R.id.log_level);
		mLogInfo = (TextView) findViewById(R.id.log_information);
		title_bar = (GNTitleBar) findViewById(R.id.app_log_titleBar);
		mySpinner = (Spinner) findViewById(R.id.log_level_value);
		mDataAdd = (TextView) findViewById(R.id.log_data_add); 
		mDataText = (TextView) findViewById(R.id.log_data_text);
		mDataMinus = (TextView) findViewById(R.id.log_data_minus);

		// 隐藏上传按钮
		mUpload.setVisibility(View.INVISIBLE);
		
		//titlebar
		title_bar.setRightButtonText(R.string.title_rmenu_refresh);
		title_bar.setTitleText(R.string.set_app_log);
		title_bar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener()
		{
			
			@Override
			public void titleOnClick(View v)
			{
				testCrashReport();
			}
			
			@Override
			public void rightOnClick(View v)
			{
				onRefreshInfo();
			}
			
			@Override
			public void leftOnClick(View v)
			{
				finish();
			}
		});
		
		// The four entries "0" to "3" make each spinner position equal to a log level, so
		// setSelection and setGNLogLevel use the position directly.
		list.add("0");
		list.add("1");
		list.add("2");
		list.add("3");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

		// 第三步：为适配器设置下拉列表下拉时的菜单样式。
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// 第四步：将适配器添加到下拉列表上
		mySpinner.setAdapter(adapter);
		// 第五步：为下拉列表设置各种事件的响应，这个事响应菜单被选中
		mySpinner.setSelection(GNSharedPreferences.getGNLogLevel(this));
		
		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
				GNSharedPreferences.setGNLogLevel(GNAppLogActivity.this, position);
            }

            // 如果没有选择,触发此事件
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
		mLogLevel.setVisibility(View.GONE);
		
		
		mLogPath = GNSharedPreferences.getLogFilePath(this);
		
		// Time.month is zero-based, so one is added: January gives mMonth 1, which matches the
		// two-digit month in the file names.
		Time t=new Time();
		t.setToNow();
		mYear = t.year;
		mMonth = t.month + 1;
		String sData = getDataString(mYear, mMonth);
		// getDataString returns null when no routine log exists for the current month, and the
		// label is then left blank.
		if(null == sData) 
			sData = "";
		mDataText.setText(sData);
		
		mUpload.setOnClickListener(this);
		mDataAdd.setOnClickListener(this);
		mDataMinus.setOnClickListener(this);
		mDataText.setOnClickListener(this);
		
		// Not cancelable, so only a handler message or onDestroy removes it.
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(getResources().getString(R.string.log_upload_wait));
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(false);
		
		// The handler is created on the main looper for the screen that is open and dropped when it
		// is destroyed, so messages sent from other threads are handled on the UI thread.
		if (mHandler == null)
		{
			Looper mainLooper = Looper.getMainLooper();
			mHandler = new EHandler(mainLooper);
		}
		
		onRefreshInfo();
	}
    
    @Override
	public void onDestroy()
    {
        super.onDestroy();
        // Dismissed whether or not it is showing, so its window does not outlive the activity.
        if(null != mDialog)
            if(mDialog.isShowing()) {
                mDialog.cancel();
                mDialog.dismiss();
            } else
                mDialog.dismiss();
        // Clearing the static handler makes the next onCreate build a fresh one.
        mHandler = null;
    }

	@Override
	public void onClick(View v)
	{
		switch(v.getId()) 
		{
			case R.id.log_upload :
				break;
			case R.id.log_data_add:
				boolean bAdd = false;
				// Works on copies, so a rejected move leaves mYear and mMonth unchanged. For
				// example, month 12 of year Y becomes month 1 of year Y+1, and that move is kept
				// only if the log for that month exists.
				int nYear = mYear, nMonth = mMonth;
				nMonth += 1;
				if(nMonth > 12) {
					nMonth = 1;
					nYear++;
				}
				String sData = getDataString(nYear, nMonth);
				if(null != sData) 
				{
					bAdd = true;
					mDataText.setText(sData);
				}
				if(bAdd)
				{
					mYear = nYear; mMonth = nMonth;
				} else
					Toast.makeText(this, R.string.log_data_invalid, Toast.LENGTH_SHORT).show();
				break;
			case R.id.log_data_minus:
				boolean bMinus = false;
				// The mirror of the add case: month 1 steps back to month 12 of the previous year,
				// and the move is committed only when that month's log exists.
				nYear = mYear; nMonth = mMonth;
				nMonth -= 1;
				if(nMonth < 1) {
					nMonth = 12;
					nYear--;
				}
				sData = getDataString(nYear, nMonth);
				if(null != sData) 
				{
					bMinus = true;
					mDataText.setText(sData);
				}
				if(bMinus)
				{
					mYear = nYear; mMonth = nMonth;
				} else
					Toast.makeText(this, R.string.log_data_invalid, Toast.LENGTH_SHORT).show();
				break;
			case R.id.log_data_text:
				// Passing null makes open build the path for the month currently shown.
				open(null);
				break;
		}
	}
	
	/**
	 * Builds a leading blank line followed by four lines: the crash-file count, the routine-file
	 * count, the zip count and the stored log UUID. A missing folder counts as zero, because
	 * listFiles then returns null.
	 */
	public void onRefreshInfo()
	{
		int nAmount;
		String sInfo = "\n";
		File file = new File(mLogPath + File.separator + "logcat");
		File files[] = file.listFiles();
		if(null != files) 
			nAmount = files.length;
		else 
			nAmount = 0;
		
		sInfo += (getResources().getString(R.string.log_crash_files) + Integer.toString(nAmount));
		sInfo += "\n";
		
		file = new File(mLogPath + File.separator + "routine");
		files = file.listFiles();
		if(null != files) 
			nAmount = files.length;
		else
			nAmount = 0;
		
		sInfo += (getResources().getString(R.string.log_routine_files) + Integer.toString(nAmount));
		sInfo += "\n";
		
		nAmount = 0;
		file = new File(mLogPath);
		files = file.listFiles();
		if(null != files) 
			for(File f : files) {
				if(f.exists() && !f.isDirectory()) {
					String s = f.getName();
					// A result greater than zero means ".zip" appears after the first character.
					// So "a.zip" and "a.zip.bak" are counted, but a file named just ".zip" is not.
					if(s.lastIndexOf(".zip") > 0)
						nAmount++;
				}
			}
		
		sInfo += (getResources().getString(R.string.log_not_upload_files) + Integer.toString(nAmount));
		sInfo += "\n";
		sInfo += (getResources().getString(R.string.log_uuid_info) + GNSharedPreferences.getGNLogUUID(this));
		sInfo += "\n";
		
		mLogInfo.setText(sInfo);
	}
	
	public void open(String sFilePath)
	{
		// Uses a four-digit year and a two-digit month; for example, year 987 and month 3 give
		// 098703.log.
		if(null == sFilePath)
			sFilePath = mLogPath + File.separator + "routine" + File.separator + 
							String.format("%04d%02d.log", mYear, mMonth);
		
		File file = new File(sFilePath);
		if(file.exists()) {
			Intent intent = MIME_TYPE.getIntent(this, sFilePath);
			startActivity(intent);
		} else
			Toast.makeText(this, R.string.log_data_invalid, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns the label "YYYY.MM" only when the routine log for that month exists, and null
	 * otherwise. Callers treat null as a rejected month.
	 */
	public String getDataString(int year, int month)
	{
		String sData = null;
		String sLogFile = mLogPath + File.separator + "routine" + File.separator + 
        				String.format("%04d%02d.log", year, month);
		File file = new File(sLogFile); 
		if(file.exists())
			sData = String.format("%04d.%02d", year, month);
        
        return sData;
	}
	
	public void testCrashReport() {
        // The first five title taps count up in a reused toast. On the sixth, nCount is reset and
        // length() is called on a null string, which throws NullPointerException to simulate a
        // crash.
        if(nCount < 5)
        {
            ++nCount;
            String strMsg = "Test and simulate a crash (" + String.valueOf(nCount) + ")...";
            if (mtoast != null) 
                mtoast.setText(strMsg);
            else 
            	mtoast = Toast.makeText(GNAppLogActivity.this, strMsg, Toast.LENGTH_SHORT);
            
            mtoast.show();
        }
        else
        {
            nCount = 0;
            
            String TestNullString = null;
            String.valueOf(TestNullString.length());
        }
    }
}
