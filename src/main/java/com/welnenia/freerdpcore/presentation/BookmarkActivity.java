/*
 * Lets the user create or edit a manual connection bookmark with a label, host, port, user set,
 * user name and password, and save it through the manual bookmark gateway. onCreate either loads
 * the bookmark named by the intent's connection reference or makes a new one. It keeps it in a
 * static field that lives until finishAndResetBookmark clears it, and pre-fills the fields from
 * it. The Save handler validates the trimmed input, compares it with the loaded values, and
 * inserts or updates the bookmark. Touching the user-set spinner starts UserSetThread, which
 * fetches a JSON list from host:port and posts it to msgHandler on the UI thread. msgHandler
 * rebuilds the paired key and title lists. A QR scan through CaptureActivity fills the fields and
 * then triggers the save path.
 */
package com.welnenia.freerdpcore.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.services.BookmarkBaseGateway;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.GNTitleBar;
import com.zbar.lib.CaptureActivity;

import gnway.rdp.gnway.tkpro.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkActivity extends Activity	{

	/**
	 * Request code passed to startActivityForResult for the scanner and matched again in
	 * onActivityResult.
	 */
	private final int			SCAN_HOME_RESULT = 10201;

	/**
	 * Values of Message.what that UserSetThread sends to msgHandler. Each one selects a branch of
	 * its switch.
	 */
	private static final int HTTP_SUCCESS = 0;
	private static final int HTTP_CODE_EXCEPT = 1;
	private static final int HTTP_EXECUTE_FAILURE = 2;

	private static final String TAG = "BookmarkActivity";
	public static final String PARAM_CONNECTION_REFERENCE = "conRef";

	/**
	 * These are static, so they outlive a recreated instance of the activity. onCreate only loads
	 * a bookmark when this is null, and finishAndResetBookmark sets it back to null.
	 */
	private static BookmarkBase bookmark = null;
	private static boolean settings_changed = false;
	private static boolean new_bookmark = false;

	private EditText editText_accountName;
	private EditText editText_accountServer;
	private EditText editText_accountPort;
	private Spinner spinner_uset;
	private EditText editText_userName;
	private EditText editText_userPassWord;


	/**
	 * Set only when an existing bookmark is loaded. For a new bookmark they stay null, and
	 * equals(null) is false, so every field then counts as changed.
	 */
	private String initialAccountName;
	private String initialServer;
	private String initialUset;
	private String initialPort;
	private String initialUsername;
	private String initialPassword;

	private GNTitleBar titleBar;

	private LinearLayout layout_scan;

	/**
	 * adapter holds the titles shown in the spinner and vecUset holds the keys at the same
	 * positions. The selected spinner position indexes both.
	 */
	ArrayAdapter<String> adapter;
	private ProgressDialog mDialog;


	/**
	 * Label of the standard user set from resources. When it trims to empty, the user-set row is
	 * hidden, but vecUset still gets the "ESL" key so Save can read position 0.
	 */
	private String sStdUSet;

	private Vector<String> vecUset;


	public static boolean isIPAddress(String ipaddr){
		String s = ipaddr.trim();
		if(s.isEmpty()){	return false;	}

		String []ipa = s.split("\\.");
		if(ipa.length != 4){ return false;}
		for(int i=0;i<4;i++){
			String sec = ipa[i];
			sec = sec.trim();
			if(!sec.matches("[0-9]{1,3}")){ return false; }
			if(sec.startsWith("0") && !sec.equals("0") ){ return false;}
			if(i == 0 && sec.startsWith("0")){ return false; }
			// The 1 to 3 digit regex keeps valueOf in range, so the bound check only rejects 256
			// to 999.
			int secv = Integer.valueOf(sec);
			if(secv < 0 || secv > 255){ return false; }
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is applied before super.onCreate so the activity starts in it. The
		// sensor setting leaves the default in place.
		int nOrientation = GNSharedPreferences.getOrientation();
		if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrientation)
			setRequestedOrientation(nOrientation);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_user_activity);

		// Shown while UserSetThread runs. It is not cancelable and is dismissed first thing in
		// handleMessage.
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(this.getResources().getString(R.string.log_upload_wait));
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(false);

		titleBar = (GNTitleBar) findViewById(R.id.add_user_titleBar);
		editText_accountName = (EditText)findViewById(R.id.account_name);
		editText_accountServer= (EditText)findViewById(R.id.account_server);
		editText_accountPort= (EditText)findViewById(R.id.account_port);
		String sPort = editText_accountPort.getText().toString();
		sPort.trim();
		if(sPort.isEmpty()){
			String sDefault_port = this.getResources().getString(R.string.default_port);
			editText_accountPort.setText(sDefault_port);
		}
		spinner_uset = (Spinner)findViewById(R.id.user_uset);
		editText_userName = (EditText)findViewById(R.id.user_name);
		editText_userPassWord = (EditText)findViewById(R.id.user_passWord);

		sStdUSet = this.getResources().getString(R.string.account_uset);
		sStdUSet = sStdUSet.trim();
		if(sStdUSet.length() == 0){
			spinner_uset.setVisibility(View.GONE);
			LinearLayout layout_uset = (LinearLayout)findViewById(R.id.user_uset_linear_layout);
			layout_uset.setVisibility(View.GONE);
			TextView separation_line = (TextView)findViewById(R.id.user_uset_separation_line);
			separation_line.setVisibility(View.GONE);
		}


		ListClickListener listener = new ListClickListener();
		layout_scan = (LinearLayout)findViewById(R.id.layout_scan);
		layout_scan.setOnClickListener(listener);

		titleBar.setRightButtonText(R.string.save);
		titleBar.setTitleText(R.string.add_user);
		titleBar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener() {
			@Override
			public void titleOnClick(View view) {
			}
			@Override
			public void leftOnClick(View view) {
				finishAndResetBookmark();
			}
			@Override
			public void rightOnClick(View view) {
				// One builder serves all validation errors. Only the first failing check sets its
				// message and shows it.
				AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
				builder.setTitle(R.string.information);
				builder.setIcon(R.drawable.icon);
				builder.setNegativeButton(R.string.okbutton, null);
				String str_accountName = editText_accountName.getText().toString();
				String str_account_server = editText_accountServer.getText().toString();
				String str_account_port = editText_accountPort.getText().toString();
				// Reads the key from vecUset, not the display title, so the bookmark stores the
				// key.
				String sUset = vecUset.get(spinner_uset.getSelectedItemPosition());
				String str_user_name = editText_userName.getText().toString();
				String str_user_passWord = editText_userPassWord.getText().toString();

				str_accountName = str_accountName.trim();

				str_account_server = str_account_server.trim();
				// When the resource flag reads "true", the server must be a plain IPv4 address.
				// Otherwise a toast is shown and nothing is saved or closed.
				boolean isEnableCheck = getResources().getString(R.string.enablethirdpartyauth).equals("true");
				if(isEnableCheck){
					if(!isIPAddress(str_account_server)){
						String errorMsg = getResources().getString(R.string.vsg_notvalidip);
						Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
						return;
					}
				}

				str_account_port = str_account_port.trim();
				str_user_name = str_user_name.trim();
				str_user_passWord = str_user_passWord.trim();
				if (str_accountName.length() == 0) {
					builder.setMessage(R.string.servername_empty);
					builder.show();
				} else {
					str_account_server = str_account_server.toLowerCase();
					if(str_account_server.startsWith("http") && str_account_server.contains("//")){
						str_account_server = str_account_server.substring(str_account_server.indexOf("//")+2);
					}
					if (str_account_server.length() == 0) {
						builder.setMessage(R.string.serveraddress_empty);
						builder.show();
					} else {
						// Only the digit count is checked, 1 to 5 digits, which accepts 0 to
						// 99999. That keeps parseInt below from throwing.
						if (!str_account_port.matches("[0-9]{1,5}")) {
							builder.setMessage(R.string.serverport_empty);
							builder.show();
						} else {
							if (str_user_name.length() == 0) {
								builder.setMessage(R.string.account_empty);
								builder.show();
							} else {
								// Any trimmed value that differs from its loaded value marks the
								// bookmark as changed.
								if (!str_accountName.equals(initialAccountName))
								{
									settings_changed = true;
								}
								if (!str_account_server.equals(initialServer))
								{
									settings_changed = true;
								}
								if (!str_account_port.equals(initialPort))
								{
									settings_changed = true;
								}
								if (!sUset.equals(initialUset))
								{
									settings_changed = true;
								}
								if (!str_user_name.equals(initialUsername))
								{
									settings_changed = true;
								}
								if (!str_user_passWord.equals(initialPassword))
								{
									settings_changed = true;
								}
								// With no change on an existing bookmark, nothing is written and
								// the activity just closes.
								if (new_bookmark || settings_changed)
								{
									Log.i(TAG, "new_bookmark: "+new_bookmark+"settings_changed: "+settings_changed);
									bookmark.setLabel(str_accountName);
									bookmark.setPassword(str_user_passWord);
									bookmark.setUsername(str_user_name);
									bookmark.setUserSet(sUset);
									((ManualBookmark) bookmark.get()).setHostname(str_account_server);
									int port = Integer.parseInt(str_account_port);
									((ManualBookmark) bookmark.get()).setPort(port);

									// The setters above have already changed the in-memory
									// bookmark. A non-manual bookmark is not saved, and the
									// activity stays open.
									if (bookmark.getType() != BookmarkBase.TYPE_MANUAL)
											return;

									BookmarkBaseGateway bookmarkGateway = GlobalApp.getManualBookmarkGateway();

									// remove quick connect item (if available & matching)
									GlobalApp.getQuickConnectHistoryGateway().removeHistoryItem(
											((ManualBookmark) bookmark.get()).getInputHostName());

									// A positive id means the bookmark is already stored, so it is
									// updated. Otherwise it is inserted as new.
									if (bookmark.getId() > 0)
										bookmarkGateway.update(bookmark);
									else
										bookmarkGateway.insert(bookmark);
								}


								finishAndResetBookmark();
							}
						}
					}
				}
			}
		});

		// Private preferences file that receives a copy of the bookmark when one is loaded or
		// created below.
		SharedPreferences sharedPreferences = getSharedPreferences("TEMP", MODE_PRIVATE);

		vecUset = new Vector<String>();
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		Log.i(TAG,"OnCreate bookmark: ");
		// Loading happens only when no bookmark is held yet. On recreation the held bookmark is
		// kept, and the spinner gets only the standard entry.
		if (bookmark == null) {
			Log.i(TAG,"OnCreate bookmark: bookmark != null");
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				Log.i(TAG,"OnCreate bookmark: bundle != null");
				// The reference string is checked and decoded through ConnectionReference. Any
				// other kind of reference falls through to a new bookmark.
				if (bundle.containsKey(PARAM_CONNECTION_REFERENCE)) {
					String refStr = bundle.getString(PARAM_CONNECTION_REFERENCE);
					if (ConnectionReference.isManualBookmarkReference(refStr)) {
						Log.i(TAG,"isManualBookmarkReference ");
						bookmark = GlobalApp.getManualBookmarkGateway().findById(
								ConnectionReference.getManualBookmarkId(refStr));
						new_bookmark = false;
					}
				}
			}
			// Reached with no extras, no reference, or no stored bookmark for the id. Any of these
			// starts a new bookmark.
			if (bookmark == null) {
				new_bookmark = true;
				bookmark = new ManualBookmark();
			}
			//save bookamrk at sharedPreference
			bookmark.writeToSharedPreferences(sharedPreferences);
			// An existing bookmark offers only its saved user-set key, shown as its own title,
			// until the list is fetched from the server.
			if(!new_bookmark){
				initialAccountName = bookmark.getLabel();
				initialServer = ((ManualBookmark) bookmark.get()).getInputHostName();
				initialPort =  String.valueOf(((ManualBookmark) bookmark.get()).getPort());
				initialUset = bookmark.getUserSet();
				initialUsername = bookmark.getUsername();
				initialPassword = bookmark.getPassword();
	
				editText_accountName.setText(initialAccountName);
				editText_accountServer.setText(initialServer);
				editText_accountPort.setText(initialPort);
				editText_userName.setText(initialUsername);
				editText_userPassWord.setText(initialPassword);

				vecUset.add(initialUset);
				adapter.add(initialUset);
			}else{
				// The standard entry pairs the key "ESL" with the resource label.
				vecUset.add("ESL");
				adapter.add(sStdUSet);
			}
		} else {
			vecUset.add("ESL");
			adapter.add(sStdUSet);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_uset.setAdapter(adapter);

		
		// tapping the spinner reloads the user set list from the server
		spinner_uset.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP starts a fetch. Returning true consumes the touch so the spinner
				// does not open yet; msgHandler opens it once the list arrives.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mDialog.show();
					UserSetThread thd = new UserSetThread();
					thd.msgHandler = msgHandler;
					// The raw field text is sent untrimmed and without the scheme stripping that
					// Save applies.
					thd.mServer = editText_accountServer.getText().toString();
					thd.mPort = editText_accountPort.getText().toString();
					thd.start();
					
					return true;
				}
				
				return false;
			}
		});

		

	}

	/**
	 * The static bookmark is cleared so the next launch loads or creates a fresh one. Every exit
	 * path shown goes through here.
	 */
	private void finishAndResetBookmark(){
		bookmark = null;
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finishAndResetBookmark();
	}
	
	/**
	 * Created during construction on the UI thread, so handleMessage runs there and can touch the
	 * views and the dialog.
	 */
	public Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}

			switch (msg.what)
			{
			// Expects an object whose "oemproduct" array holds objects with "Key" and
			// "Title_EN"/"Title_SC". For example, [{"Key":"A","Title_EN":"Alpha"}] gives keys
			// ["ESL","A"] and titles [standard,"Alpha"]. Without the array, only the standard
			// entry remains. JSON errors are only logged.
			case HTTP_SUCCESS:
				String sMsg = (String) msg.obj;
				if(sMsg != null && !sMsg.isEmpty()){
					try{
						String language = Locale.getDefault().getLanguage();

						JSONArray jaInfo = null;
						JSONObject jInfo = new JSONObject(sMsg);
						if(jInfo.has("oemproduct")){
							jaInfo = jInfo.getJSONArray("oemproduct");
						}

						int n = 0;
						if(jaInfo != null){
							n = jaInfo.length();
						}
						String sTitleKey = "Title_EN";
						// Any language code containing "zh" shows the Title_SC titles. All others
						// use Title_EN.
						if(language.contains("zh")){
							sTitleKey = "Title_SC";
						}
						vecUset.clear();
						adapter.clear();
						vecUset.add("ESL");
						adapter.add(sStdUSet);
						for(int i=0;i<n;i++){
							jInfo = jaInfo.getJSONObject(i);
							sMsg = jInfo.getString("Key");
							vecUset.add(sMsg);
							
							sMsg = jInfo.getString(sTitleKey);
							adapter.add(sMsg);
						}
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_uset.setAdapter(adapter);
						// Opens the dropdown that the consumed touch held back.
						spinner_uset.performClick();

					} catch (Exception e) {
						Log.i("GetUSet", "BIND_HTTP_USET:" + e.getMessage());
					}
				}
				break;
			case HTTP_CODE_EXCEPT:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case HTTP_EXECUTE_FAILURE:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	// fetches the server's user set list and posts the result to msgHandler
	private class UserSetThread extends Thread {  
		
		public String mServer;
		public String mPort;
	    public Handler msgHandler;  
	    @Override
	    public void run() {  
	    	// Every path below sets what and obj before the single send at the end.
	    	Message msg = new Message();
	    	msg.what = HTTP_SUCCESS;
	    	
	    	String sHostUrl = "http://" + mServer + ":" + mPort;
	    	String sApiUrl = sHostUrl + "/GNRemote.dll?GNFunction=GetServerOEMTypes&flag="
	    						+ "1";
	    	try {
	    		   	    		
	    		DefaultHttpClient httpClient = new DefaultHttpClient();
	    		// Connect and read timeouts are 5000 ms. Circular redirects are refused.
	    		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
	    		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
	    		httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
	    		HttpGet httpget = new HttpGet();
	    		httpget.setURI(new URI(sApiUrl));
	    		httpget.addHeader("User-Agent", "Mozilla/5.0 (Android; AppleWebKit; Safari; GNWay)");
	    		HttpResponse httpResponse = httpClient.execute(httpget);
	    		String sMsg = "";
	    		// Only status 200 reads the body. Any other status is reported as text through
	    		// HTTP_CODE_EXCEPT.
	    		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    			InputStream is = httpResponse.getEntity().getContent();
		    			ByteArrayOutputStream body = new ByteArrayOutputStream();
		    			byte[] buff = new byte[1024];
		    			int len;
		    			// read returns -1 at end of stream. Each chunk of up to 1024 bytes is
		    			// appended whole before the body is decoded.
		    			while((len = is.read(buff)) > -1){
		    				body.write(buff, 0, len);
		    			}
		    			// The body is decoded as gb2312 once it is read whole.
		    			sMsg = new String(body.toByteArray(), "gb2312");
		    			is.close();
		    			msg.what = HTTP_SUCCESS;
		    			msg.obj = sMsg;
		    	} else {
		    			sMsg = "httpResponse: " + httpResponse.getStatusLine().getStatusCode();
		    			Log.w("GetUserSetThread", sMsg);
		    			msg.what = HTTP_CODE_EXCEPT;
		    			msg.obj = sMsg;
		    	}
	    	} catch (Exception e) {
	    			// A bad URI, timeout or network error ends up here, and its text is shown as a
	    			// toast.
	    			String sMsg = "HttpGet: " + e.toString();
	    			Log.w("GetUserSetThread", sMsg);
	    			msg.what = HTTP_EXECUTE_FAILURE;
	    			msg.obj = sMsg;	    			
	    	}	     


	    	msgHandler.sendMessage(msg);
	    }
	}  
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reapplies the stored orientation after returning from the scanner.
		this.setRequestedOrientation(GNSharedPreferences.getOrientation());
		if (Activity.RESULT_OK == resultCode){
			if(requestCode ==this.SCAN_HOME_RESULT){
				super.onActivityResult(requestCode, resultCode, data);
				// The scanner result is read from the extras "server", "port", "user", "pwd" and
				// "CustomLabel".
				Bundle bundle = data.getExtras();
				String sServer = bundle.getString("server");
				String sPort = bundle.getString("port");
				String sUsername = bundle.getString("user");
				String sPassword = bundle.getString("pwd");
				String sCustomLabel = bundle.getString("CustomLabel");

				editText_accountName.setText(sCustomLabel);
				editText_accountServer.setText(sServer);
				editText_accountPort.setText(sPort);
				editText_userName.setText(sUsername);
				editText_userPassWord.setText(sPassword);
				// Presses the button with id right_button on the user's behalf right after the
				// scanned values are filled in.
				Button rightButton = (Button) findViewById(R.id.right_button);
				rightButton.performClick();
			}
		}
	}
	
	/**
	 * Handles only the scan layout. It launches CaptureActivity with SCAN_HOME_RESULT so the
	 * result comes back to onActivityResult.
	 */
	class ListClickListener implements View.OnClickListener  {

		@Override
		public void onClick(View v) {
			if(v.getId()	==	R.id.layout_scan ){
				Intent integrator = new Intent();
				integrator.setClass(BookmarkActivity.this, CaptureActivity.class);
				startActivityForResult(integrator, SCAN_HOME_RESULT);						
			}

		}


	}
	
}
