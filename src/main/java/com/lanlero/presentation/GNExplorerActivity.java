/*
 * Lists the files of the sync folder taken from GNSharedPreferences in a list backed by
 * GNExplorerListAdapter, with an edit mode for selecting and deleting entries. The title bar's
 * right button toggles edit mode, shows or hides the select-all and delete buttons, and rebuilds
 * the adapter through init. Deleting counts the selected entries, asks for confirmation and passes
 * the work to the adapter. open launches a viewer intent for one file in the current folder.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.Utils.MIME_TYPE;
import com.lanlero.adapter.GNExplorerListAdapter;

import gnway.rdp.gnway.tkpro.R;

import java.io.File;
import java.util.List;

public class GNExplorerActivity extends Activity implements View.OnClickListener {

	private ListView		list_file;
	private String 			current_path = null;
	private GNTitleBar 		title_bar;
	private Button			button_select_all;
	private Button			button_delete;
	/**
	 * Toggled by the right title button and passed to each new adapter through init.
	 */
	private boolean			edit_enabled = false;
	/**
	 * Tracks which action the select-all button offers, and is reset to false whenever the adapter
	 * is rebuilt.
	 */
	private boolean			edit_select_all = false;
	/**
	 * Stays null until init succeeds, and a later failed init keeps the previous adapter.
	 */
	GNExplorerListAdapter	adapter;
	private Vibrator 		vibrator;
	
	/**
	 * Returns without action if the folder is unset or not a directory, or if the name is null or
	 * no such file exists. Otherwise it starts the intent that MIME_TYPE.getIntent builds for
	 * current_path + "/" + filename.
	 */
	public void open(String filename)
	{
		if (current_path == null || !new File(current_path).isDirectory())
			return;
		if (filename == null || !new File(current_path + "/" + filename).exists())
			return;
		
		Intent intent = MIME_TYPE.getIntent(this, current_path + "/" + filename);
		startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    int orientation = GNSharedPreferences.getOrientation();
	    if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != orientation)
	    {
	        setRequestedOrientation(orientation);
	    }
        super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer_activity);
		// The folder is read once here, and every later rebuild reuses this path.
		current_path = GNSharedPreferences.getSyncFilePath(this);
		
	    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// Init widgets
        button_select_all = (Button)findViewById(R.id.explorer_operation_select_all);
        button_select_all.setOnClickListener(this);
        button_delete = (Button)findViewById(R.id.explorer_operation_delete);
        button_delete.setOnClickListener(this);

        title_bar = (GNTitleBar)findViewById(R.id.explorer_titleBar);
		title_bar.setRightButtonText(R.string.menu_edit);
		title_bar.setTitleText(R.string.set_cache);
		
		title_bar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() 
		{
			
			
			@Override
			public void titleOnClick(View view)
			{

			}
			
			@Override
			public void rightOnClick(View view)
			{
				edit_enabled = !edit_enabled;
				// A short 20 ms vibration confirms the mode switch.
				vibrator.vibrate(20);
				title_bar.setRightButtonText(edit_enabled ? R.string.menu_finish : R.string.menu_edit);
				button_select_all.setVisibility(edit_enabled ? View.VISIBLE : View.INVISIBLE);
				button_delete.setVisibility(edit_enabled ? View.VISIBLE : View.INVISIBLE);
				// The new adapter starts with nothing selected.
				edit_select_all = false;
				button_select_all.setText(R.string.menu_select_all);
				File path = new File(current_path);
				init(path, edit_enabled);
			}
			
			@Override
			public void leftOnClick(View view)
			{
				finish();
			}
		});
		File path = new File(current_path);
		init(path, false);
    }

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.explorer_operation_select_all:
				// Flips between selecting all and selecting none, and the label then offers the
				// opposite action.
				edit_select_all = !edit_select_all;
				if (adapter != null) 
					adapter.setSelectAll(edit_select_all);
				button_select_all.setText(edit_select_all ? R.string.menu_select_no : R.string.menu_select_all);
				break;
			
			case R.id.explorer_operation_delete:
				// No adapter means the folder could not be listed, so nothing can be selected.
				if (adapter == null)
					break;
				List<GNExplorerListAdapter.ListData> data_list = adapter.getListData();
				// Counts the entries whose mSelected flag is set; with none selected, a toast is
				// shown and no dialog appears.
				int toBeDelete = 0;
				int num = data_list.size();
				for (int i=0; i<num; i++) 
				{
					GNExplorerListAdapter.ListData ld = data_list.get(i);
					if (ld.mSelected)
					{
						toBeDelete++;
					}
				}
				if (toBeDelete <= 0) 
				{
					Toast.makeText(this, R.string.explorer_delete_no_select, Toast.LENGTH_LONG).show();
					return;
				}
				String message = getResources().getString(R.string.explorer_delete_message); 
				// Every occurrence of the text "num" in the resource string is replaced by the
				// count, for example 3.
				message = message.replace("num", Integer.toString(toBeDelete));
				Dialog alertDialog = new AlertDialog.Builder(this)
        			.setTitle(R.string.explorer_delete_title)
        			.setMessage(message)
        			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
            		{
                    	public void onClick(DialogInterface dialog, int which) 
                    	{
            	            // This listener is set only on the positive button.
            	            if (which == DialogInterface.BUTTON_POSITIVE) 
            	            {
            	                vibrator.vibrate(20);
            	            	// Runs only after the user confirms; the no button has no listener
            	            	// and just closes the dialog.
            	            	adapter.delete();
            	            }
                    	}
            		})
        			.setNegativeButton(R.string.no, null)
                    .create();
            	alertDialog.show();
				break;
	
			default:
				break;
		}
	}

	public void init(File path, boolean editable)
	{
		// A missing path or one that is not a directory shows the invalid-folder toast, and a null
		// listFiles result shows the empty-folder toast. In both cases the list and adapter are
		// left as they were.
		if (!path.exists() || !path.isDirectory()) {
			Toast.makeText(this, R.string.explorer_invalid_folder, Toast.LENGTH_LONG).show();
			return;
		} 
		File[] files = path.listFiles();
		if (files == null) {
			Toast.makeText(this, R.string.explorer_empty_folder, Toast.LENGTH_LONG).show();
			return;
		}
		list_file = (ListView)findViewById(R.id.explorer_listFile);
		// A new adapter over a fresh listing is built on every call, so the list also reflects
		// files added or removed since the last call.
		adapter = new GNExplorerListAdapter(files, this);
		adapter.setListView(list_file);
		adapter.setEdit(editable);
		list_file.setAdapter(adapter);
	}
}
