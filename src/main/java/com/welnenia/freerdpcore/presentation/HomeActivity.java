/*
 * Main screen that lists saved manual bookmarks and lets the user connect to one, edit or delete
 * it, add one from a scanned QR code, or make launcher shortcuts for a server's published apps.
 * Connecting asks the bound proxy service to start a proxy for the host, requests the server's app
 * list over HTTP through GNAppUtil, and shows a loading dialog. The shared handler then either
 * opens GNApplicationListActivity or shows an error dialog. The fields serverName, address, port
 * and curRefStr hold the last selected bookmark so the handler can pass them on, and
 * progressDialog is shared by the connect paths, their cancel buttons and the handler. List
 * adapters are rebuilt in onResume and dropped in onPause.
 */
package com.welnenia.freerdpcore.presentation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.services.BookmarkBaseGateway;
import com.welnenia.freerdpcore.services.GNTKProProxy;
import com.welnenia.freerdpcore.services.LibWelneNia;
import com.welnenia.freerdpcore.utils.BookmarkArrayAdapter;
import com.welnenia.freerdpcore.utils.SeparatedListAdapter;
import com.lanlero.Utils.GNAppObj;
import com.lanlero.Utils.GNAppUtil;
import com.lanlero.Utils.GNFileLog;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.gif.GifView;
import com.lanlero.presentation.GNAboutActivity;
import com.lanlero.presentation.GNApplicationListActivity;
import com.lanlero.presentation.GNHelpActivity;
import com.lanlero.presentation.GNSetActivity;
import com.zbar.lib.CaptureActivity;

import gnway.rdp.gnway.tkpro.R;

import java.net.ServerSocket;

/**
 * Implements OnClickListener for the scan and setting icons wired in onCreate, and for shortcut,
 * delete and edit views whose tag carries a bookmark reference string.
 */
public class HomeActivity extends AppCompatActivity implements OnClickListener {
    /**
     * Message code that the handler excludes from the error dialog.
     */
    private final int NET_INACTIVE = 1001;
    /**
     * Request code for the settings screen; onActivityResult does nothing for it beyond restoring
     * the stored orientation.
     */
    private final int SET_REQUEST_CODE = 1003;
    /**
     * Posted by GNCreateShortCutThread after a successful login, with arg1 the number of shortcuts
     * made and arg2 the number of apps listed.
     */
    private final int SHORTCUT_FINISH = 1011;
    /**
     * Posted by GNCreateShortCutThread when the login result was anything but Request_Success.
     */
    private final int SHORTCUT_FAIL = 1012;

    private final static String TAG = "HomeActivity";

    /**
     * Placeholder name that, when a placeholder row is tapped, opens an empty bookmark editor.
     */
    private static final String ADD_BOOKMARK_PLACEHOLDER = "add_bookmark";
    private SeparatedListAdapter separatedListAdapter;
    private BookmarkArrayAdapter manualBookmarkAdapter;
    private ListView listViewBookmarks;
    private String sectionLabelBookmarks;
    /**
     * Storage permissions requested once in onCreate.
     */
    private String[] mExternalStoragePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Base URL of the last app-list request, built from the selected bookmark's host and port.
     */
    private String uriAPI = "";

    /**
     * Text for the error dialog, set by the handler for each failure code it knows.
     */
    private String errStr;
    /**
     * Reference captured when delete is chosen from the context menu, read later by the confirm
     * button's callback.
     */
    private String delRefStr;
    private Button addServerButton;
    private ImageView mScan;
    private ImageView mSetting;
    /**
     * Reference of the bookmark last opened by a tap or the context menu, forwarded as "conRef" to
     * the app list screen.
     */
    private String curRefStr;
    private String serverName;
    /**
     * Host of the last selected bookmark; it is also read by onServiceConnected to start a proxy
     * that could not be started earlier.
     */
    private String address;
    private String port;

    /**
     * Loading dialog shared by all request paths; whichever of its cancel button or the handler
     * runs first dismisses it and sets it to null, so every use checks for null.
     */
    Dialog progressDialog;

    private GNAppUtil gnwayAppUtil;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stays null until the service connects, so every caller checks it before calling StartProxy.
     */
    private GNTKProProxy.GNTKProProxyBinder mBinder = null;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service hands back its own binder type, which the activity keeps for later
            // StartProxy calls.
            mBinder = (GNTKProProxy.GNTKProProxyBinder) service;
            // a server tapped before the service was bound gets its proxy now
            if (address != null) {
                mBinder.StartProxy(address);
            }
        }
    };

    /**
     * Checks a port by trying to bind a ServerSocket to it. Any exception, whether the port is
     * taken or the bind is refused, counts as used. For example, if a proxy already listens on the
     * mapped port, the bind fails and the result is true.
     */
    private static boolean portIsUsed(int uPort) {
        boolean bRet = false;
        try {
            ServerSocket probe = new ServerSocket(uPort);
            // release the port again, this is only a probe
            probe.close();
        } catch (Exception e) {
            bRet = true;
        }
        return bRet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applies the stored orientation before the layout is set. A stored SENSOR value leaves
        // the default in place.
        int nOrigOrientation = GNSharedPreferences.getOrientation();
        if (ActivityInfo.SCREEN_ORIENTATION_SENSOR != nOrigOrientation) {
            setRequestedOrientation(nOrigOrientation);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        GlobalApp.permissionRequest(this, mExternalStoragePermissions);

        Intent serviceIntent = new Intent(this, GNTKProProxy.class);
        // BIND_AUTO_CREATE creates the proxy service if needed. The binding is released in
        // onDestroy, and mBinder arrives asynchronously through the connection callback.
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        long lMaxHeapSize = Runtime.getRuntime().maxMemory();
        Log.i(TAG, "Max HeapSize: " + lMaxHeapSize);
        Log.i(TAG, "App data folder: " + this.getFilesDir().toString());

        gnwayAppUtil = GNAppUtil.getInstance(this);

        sectionLabelBookmarks = getResources().getString(R.string.section_bookmarks);

        // If a URI is passed by Intent
        Intent caller = getIntent();
        Uri callParameter = caller.getData();
        // When the app is opened by a VIEW intent with data, the path is turned into a connection
        // reference and opened in the bookmark editor. Setup of this screen continues underneath.
        if (Intent.ACTION_VIEW.equals(caller.getAction()) && callParameter != null) {
            Log.v(TAG, "Intent.ACTION_VIEW.equals");
            // open the referenced connection file in the bookmark editor
            String refStr = ConnectionReference.getFileReference(callParameter.getPath());
            Bundle bundle = new Bundle();
            bundle.putString("conRef", refStr);
            Intent bookmarkIntent = new Intent(getApplicationContext(), BookmarkActivity.class);
            bookmarkIntent.putExtras(bundle);
            startActivity(bookmarkIntent);
        }

        addServerButton = (Button) findViewById(R.id.serverList_add_button);
        listViewBookmarks = (ListView) findViewById(R.id.listViewBookmarks);

        mScan = (ImageView) findViewById(R.id.scan);
        String enablethirdpartyauth = getResources().getString(R.string.enablethirdpartyauth);
        // When this resource string is "true", the scan icon is hidden; its click listener is
        // still set.
        if (enablethirdpartyauth.equals("true")) {
            mScan.setVisibility(View.GONE);
        }
        mScan.setOnClickListener(this);
        mSetting = (ImageView) findViewById(R.id.setting);
        mSetting.setOnClickListener(this);
        // Long-press on a row opens bookmark_context_menu, handled in onContextItemSelected.
        registerForContextMenu(listViewBookmarks);
        /*
         * Register callback to be invoked when an item in this AdapterView has been clicked
         */
        listViewBookmarks.setOnItemClickListener(
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String curSection = separatedListAdapter.getSectionForPosition(position);

                        Log.v(TAG, "Clicked on item id " + separatedListAdapter.getItemId(position) + " in section " + curSection);
                        // Only rows in the bookmarks section are acted on; other sections are
                        // ignored.
                        if (curSection == sectionLabelBookmarks) {
                            // The row's view tag is read as the connection reference string.
                            String refStr = view.getTag().toString();
                            // A hostname reference passes this test but finds no bookmark below,
                            // so it returns at the null check.
                            if (ConnectionReference.isManualBookmarkReference(refStr) || ConnectionReference.isHostnameReference(refStr)) {
                                Log.v(TAG, "Clicked on item id ref:" + refStr);
                                BookmarkBase bookmark = null;

                                if (ConnectionReference.isBookmarkReference(refStr)) {
                                    Log.v(TAG, "homeActivity isBookmarkReference:" + refStr);
                                    if (ConnectionReference.isManualBookmarkReference(refStr)) {
                                        bookmark = GlobalApp.getManualBookmarkGateway().findById(ConnectionReference.getManualBookmarkId(refStr));
                                    }
                                }

                                if (bookmark == null) {
                                    // bookmark not found, do nothing
                                    return;
                                }
                                // These fields are read later by the handler when the app-list
                                // request succeeds.
                                curRefStr = refStr;
                                serverName = bookmark.getLabel();
                                address = ((ManualBookmark) bookmark.get()).getHostname();
                                int iPort = ((ManualBookmark) bookmark.get()).getPort();
                                port = String.valueOf(iPort);
                                // GetPortMap returns the local port mapped for this host and port.
                                // If that port is above 0 and already bound, the proxy is taken to
                                // be running and is not started again. If the binder is still
                                // null, onServiceConnected starts the proxy later using address.
                                int iProxy = GNTKProProxy.GetPortMap(address, iPort);
                                if (iProxy > 0 && portIsUsed(iProxy)) {
                                    // mapped proxy port is already in use
                                } else if (mBinder != null) {
                                    mBinder.StartProxy(address);
                                }

                                uriAPI = "http://" + address + ":" + port;

                                // The outcome comes back to the activity's handler as a message
                                // whose what is one of the GNAppUtil request codes.
                                gnwayAppUtil.requestApplist(uriAPI, bookmark.getUserSet(), bookmark.getUsername(), bookmark.getPassword(), handler);

                                LayoutInflater layoutInflater = LayoutInflater.from(HomeActivity.this);
                                // Loading dialog with an animated gif. Its cancel button stops the
                                // icon download, then dismisses and clears the dialog.
                                progressDialog = new Dialog(HomeActivity.this, R.style.dialog);
                                View layout = layoutInflater.inflate(R.layout.alert_dialog, null);

                                GifView gifView = (GifView) layout.findViewById(R.id.gifLogin);
                                gifView.setGifImage(R.drawable.loading);

                                ((TextView) layout.findViewById(R.id.alert_message)).setText("");
                                ((TextView) layout.findViewById(R.id.negativeButton)).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gnwayAppUtil.terminateGetIcons();
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        progressDialog = null;
                                    }

                                });

                                progressDialog.setContentView(layout);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                            } else if (ConnectionReference.isPlaceholderReference(refStr)) {
                                Log.v(TAG, "Clicked on item id isPlaceholderReference ref:" + refStr);
                                // Only the add_bookmark placeholder opens the editor; other
                                // placeholders do nothing.
                                if (ConnectionReference.getPlaceholder(refStr).equals(ADD_BOOKMARK_PLACEHOLDER)) {
                                    Intent bookmarkIntent = new Intent(view.getContext(), BookmarkActivity.class);
                                    startActivity(bookmarkIntent);
                                }
                            }
                        }
                    }
                });
        addServerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent bookmarkIntent = new Intent(HomeActivity.this, BookmarkActivity.class);
                startActivity(bookmarkIntent);
            }
        });
    }

    /**
     * restores the user configured orientation and stores a bookmark
     * scanned from a QR code
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, so the stored orientation is restored after returning from the
        // scanner or the settings screen.
        setRequestedOrientation(GNSharedPreferences.getOrientation());
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // 10201 is the request code used when the scan icon starts CaptureActivity.
                case 10201: {
                    super.onActivityResult(requestCode, resultCode, data);
                    Bundle bundle = data.getExtras();

                    String sServer = bundle.getString("server");
                    String sPort = bundle.getString("port");
                    String sUserSet = bundle.getString("uset");
                    String sUsername = bundle.getString("user");
                    String sPassword = bundle.getString("pwd");
                    String sCustomLabel = bundle.getString("CustomLabel");

                    // Server, port, user, password and label are required, and uset may be null.
                    // The port must be one to five digits, so "8080" is accepted while "80a" or
                    // "123456" shows the invalid-code toast. Five digits always fit in an int.
                    if ((sServer == null) || (sPort == null) || (sUsername == null) || (sPassword == null) || (null == sCustomLabel) || !sPort.matches("[0-9]{1,5}")) {
                        Toast.makeText(getApplicationContext(), R.string.scan_QR_invalid, Toast.LENGTH_SHORT).show();
                    } else {
                        BookmarkBase bookmark = new ManualBookmark();

                        bookmark.setLabel(sCustomLabel);
                        bookmark.setPassword(sPassword);
                        bookmark.setUsername(sUsername);
                        bookmark.setUserSet(sUserSet);
                        ((ManualBookmark) bookmark.get()).setHostname(sServer);
                        int port = Integer.valueOf(sPort);
                        ((ManualBookmark) bookmark.get()).setPort(port);

                        // Only a manual-type bookmark is saved; any other type returns without
                        // storing.
                        if (bookmark.getType() != BookmarkBase.TYPE_MANUAL)
                            return;

                        BookmarkBaseGateway bookmarkGateway = GlobalApp.getManualBookmarkGateway();
                        // remove item for quick connect history
                        GlobalApp.getQuickConnectHistoryGateway().removeHistoryItem(((ManualBookmark)bookmark.get()).getHostname());

                        // An id above 0 updates the existing row, and any other id inserts a new
                        // one. The list shows the change because onResume, which runs after this,
                        // rebuilds the adapters from the gateway.
                        if (bookmark.getId() > 0)
                            bookmarkGateway.update(bookmark);
                        else
                            bookmarkGateway.insert(bookmark);
                    }
                }
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.bookmark_context_menu, menu);
    }

    /**
     * provides access to the selected element of the long click menu on the bookmark list
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The menu info comes from the long-pressed list row, and its view tag holds the reference
        // string.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        String refStr = info.targetView.getTag().toString(); //reference string
        int itemId = aItem.getItemId();
        Log.v(TAG, "HomeActivity.onContextItemSelected :" + itemId);
        // Connect follows the same steps as tapping a row. The cancel button here only closes the
        // dialog and does not stop the icon download.
        if (itemId == R.id.bookmark_connect) {
            Log.v(TAG, "HomeActivity.onContextItemSelected conref:" + refStr);

            BookmarkBase bookmark = null;

            if (ConnectionReference.isBookmarkReference(refStr)) {
                Log.v(TAG, "homeActivity isBookmarkReference:" + refStr);
                if (ConnectionReference.isManualBookmarkReference(refStr)) {
                    bookmark = GlobalApp.getManualBookmarkGateway().findById(ConnectionReference.getManualBookmarkId(refStr));
                }
            }
            if (bookmark == null) {
                // bookmark not found, do nothing
                return false;
            }
            curRefStr = refStr;
            serverName = bookmark.getLabel();
            address = ((ManualBookmark) bookmark.get()).getHostname();
            int iPort = ((ManualBookmark) bookmark.get()).getPort();
            port = String.valueOf(iPort);
            int iProxy = GNTKProProxy.GetPortMap(address, iPort);
            // Starts the proxy unless the mapped port is already in use; when the binder is null,
            // onServiceConnected starts it later.
            if (!(iProxy > 0 && portIsUsed(iProxy)) && mBinder != null) {
                mBinder.StartProxy(address);
            }

            uriAPI = "http://" + address + ":" + port;

            gnwayAppUtil.requestApplist(uriAPI, bookmark.getUserSet(), bookmark.getUsername(), bookmark.getPassword(), handler);

            LayoutInflater layoutInflater = LayoutInflater.from(HomeActivity.this);
            progressDialog = new Dialog(HomeActivity.this, R.style.dialog);
            View layout = layoutInflater.inflate(R.layout.alert_dialog, null);

            GifView gifView = (GifView) layout.findViewById(R.id.gifLogin);
            gifView.setGifImage(R.drawable.loading);

            ((TextView) layout.findViewById(R.id.alert_message)).setText("");
            ((TextView) layout.findViewById(R.id.negativeButton)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }

            });

            progressDialog.setContentView(layout);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        } else if (itemId == R.id.bookmark_edit) {
            // open the bookmark editor

            Bundle bundle = new Bundle();
            // The editor loads the bookmark from the "conRef" extra.
            bundle.putString("conRef", refStr);

            Intent bookmarkIntent = new Intent(getApplicationContext(), BookmarkActivity.class);
            bookmarkIntent.putExtras(bundle);

            startActivity(bookmarkIntent);
        } else if (itemId == R.id.bookmark_delete) {

            // Stored in a field because the confirm callback runs later, after this method has
            // returned.
            delRefStr = refStr;

            if (ConnectionReference.isManualBookmarkReference(delRefStr)) {
                // Only manual bookmark references get a confirm dialog; the label is shown in its
                // message.
                BookmarkBase bookmark = GlobalApp.getManualBookmarkGateway().findById(ConnectionReference.getManualBookmarkId(delRefStr));
                AlertDialog.Builder infodlg = new AlertDialog.Builder(this);
                infodlg.setTitle(R.string.information);
                infodlg.setIcon(R.drawable.icon);
                infodlg.setMessage(getString(R.string.confirmdelcon) + " " + bookmark.getLabel() + " ?");
                infodlg.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        long id = ConnectionReference.getManualBookmarkId(delRefStr);
                        GlobalApp.getManualBookmarkGateway().delete(id);
                        // Deletes from storage, then from the live adapter, so the list updates
                        // without a reload.
                        manualBookmarkAdapter.remove(id);
                        separatedListAdapter.notifyDataSetChanged();
                    }
                });
                infodlg.setNegativeButton(R.string.cancel, null);
                infodlg.show();
            }
            // Runs at once, before the user answers the dialog.
            showWelcomeScreenOrBookmarkList();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "HomeActivity.onResume");
        // Rebuilt from the gateway on every resume, so bookmarks added or edited in other screens
        // appear.
        manualBookmarkAdapter = new BookmarkArrayAdapter(this, R.layout.bookmark_list_item, GlobalApp.getManualBookmarkGateway().findAll());

        // add sections to list
        separatedListAdapter = new SeparatedListAdapter(this);
        separatedListAdapter.addSection(sectionLabelBookmarks, manualBookmarkAdapter);

        listViewBookmarks.setAdapter(separatedListAdapter);
        showWelcomeScreenOrBookmarkList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "HomeActivity.onPause");
        // Detaches and drops the adapters while paused; onResume creates new ones.
        listViewBookmarks.setAdapter(null);

        separatedListAdapter = null;
        manualBookmarkAdapter = null;
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Log.v(TAG, "HomeActivity.onOptionsItemSelected:" + itemId);
        if (itemId == R.id.newBookmark) {
            Intent bookmarkIntent = new Intent(this, BookmarkActivity.class);
            startActivity(bookmarkIntent);
        } else if (itemId == R.id.appSettings) {
            Intent settingsIntent = new Intent(this, GNSetActivity.class);
            startActivity(settingsIntent);
        } else if (itemId == R.id.help) {
            Intent helpIntent = new Intent(this, GNHelpActivity.class);
            startActivity(helpIntent);
        } else if (itemId == R.id.exit) {
            finish();
        } else if (itemId == R.id.about) {
            Intent aboutIntent = new Intent(this, GNAboutActivity.class);
            startActivity(aboutIntent);
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Only makes the bookmark list visible.
     */
    private void showWelcomeScreenOrBookmarkList() {

        listViewBookmarks.setVisibility(View.VISIBLE);

    }

    /**
     * Reference from the last clicked view with a non-empty tag. Views without a tag, such as the
     * scan and setting icons, leave the previous value in place.
     */
    private String mSelectBookmark;

    @Override
    public void onClick(View v) {
        String sTag = (String) v.getTag();
        if (sTag != null && !sTag.isEmpty()) {
            mSelectBookmark = sTag;
        }
        switch (v.getId()) {
            case R.id.shortcut:
                if (ConnectionReference.isManualBookmarkReference(mSelectBookmark) || ConnectionReference.isHostnameReference(mSelectBookmark)) {

                    BookmarkBase bookmark = null;

                    if (ConnectionReference.isBookmarkReference(mSelectBookmark)) {
                        if (ConnectionReference.isManualBookmarkReference(mSelectBookmark)) {
                            bookmark = GlobalApp.getManualBookmarkGateway().findById(ConnectionReference.getManualBookmarkId(mSelectBookmark));
                        }
                    }

                    if (bookmark == null) {
                        // bookmark not found, do nothing
                        return;
                    }
                    serverName = bookmark.getLabel();
                    address = ((ManualBookmark) bookmark.get()).getHostname();
                    int iPort = ((ManualBookmark) bookmark.get()).getPort();
                    port = String.valueOf(iPort);

                    if (address.indexOf("://") < 0) {
                        uriAPI = "http://" + address;
                    } else {
                        uriAPI = address;
                    }
                    uriAPI += (":" + port);

                    // The thread posts its result to the activity handler. Cancel calls
                    // StopRunning, which clears that handler so nothing is posted afterward.
                    final GNCreateShortCutThread shortCutThread = new GNCreateShortCutThread(bookmark, uriAPI, handler);

                    LayoutInflater layoutInflater = LayoutInflater.from(HomeActivity.this);
                    progressDialog = new Dialog(HomeActivity.this, R.style.dialog);
                    View layout = layoutInflater.inflate(R.layout.alert_dialog, null);

                    GifView gifView = (GifView) layout.findViewById(R.id.gifLogin);
                    gifView.setGifImage(R.drawable.loading);

                    ((TextView) layout.findViewById(R.id.alert_message)).setText("");
                    ((TextView) layout.findViewById(R.id.negativeButton)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shortCutThread.StopRunning();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            progressDialog = null;
                        }

                    });

                    progressDialog.setContentView(layout);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // The thread is started only after the dialog is shown, so the handler always
                    // finds a dialog to dismiss.
                    shortCutThread.start();
                }
                break;
            case R.id.delete:

                if (ConnectionReference.isManualBookmarkReference(mSelectBookmark)) {

                    BookmarkBase bookmark = GlobalApp.getManualBookmarkGateway().findById(ConnectionReference.getManualBookmarkId(mSelectBookmark));
                    AlertDialog.Builder infodlg = new AlertDialog.Builder(this);
                    infodlg.setTitle(R.string.information);
                    infodlg.setIcon(R.drawable.icon);
                    infodlg.setMessage(getString(R.string.confirmdelcon) + " " + bookmark.getLabel() + " ?");
                    infodlg.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The id is read from mSelectBookmark when the user confirms, not when
                            // the dialog opened.
                            long id = ConnectionReference.getManualBookmarkId(mSelectBookmark);
                            GlobalApp.getManualBookmarkGateway().delete(id);
                            manualBookmarkAdapter.remove(id);
                            separatedListAdapter.notifyDataSetChanged();
                        }
                    });
                    infodlg.setNegativeButton(R.string.cancel, null);
                    infodlg.show();
                }

                break;
            case R.id.edit:
                Intent bookmarkIntent = new Intent(this, BookmarkActivity.class);
                bookmarkIntent.putExtra("conRef", mSelectBookmark);
                startActivity(bookmarkIntent);
                break;
            case R.id.setting:
                Intent intent = new Intent();
                intent.setClass(this, GNSetActivity.class);
                // The result comes back through onActivityResult, which only restores the
                // orientation.
                startActivityForResult(intent, SET_REQUEST_CODE);
                break;
            case R.id.scan:

                Intent integrator = new Intent();
                integrator.setClass(this, CaptureActivity.class);
                // The scanned values come back under request code 10201 and are saved as a new
                // bookmark.
                startActivityForResult(integrator, 10201);

                break;
        }
    }

    /**
     * Worker thread that logs in to one bookmark's server, waits for the result on its own looper,
     * then makes a launcher shortcut for each listed app.
     */
    private class GNCreateShortCutThread extends Thread {
        /**
         * Volatile because StopRunning is called from the UI thread while run reads the flag on
         * this thread.
         */
        private volatile boolean mbRunning;

        private BookmarkBase mBookmark;
        private String mHostUrl;
        private Handler mHandler;

        public GNCreateShortCutThread(BookmarkBase bookmark, String sUrl, Handler handler) {
            mBookmark = bookmark;
            mHostUrl = sUrl;
            mHandler = handler;
            mbRunning = false;
        }

        /**
         * Clearing the handler as well as the flag means a result computed after cancel is never
         * posted.
         */
        public void StopRunning() {
            mbRunning = false;
            mHandler = null;
        }

        /**
         * Logs in to the bookmark's server, then makes one launcher shortcut per published app,
         * as the application list does for one, and posts SHORTCUT_FINISH (made, of how many)
         * or SHORTCUT_FAIL. Once stopped it posts nothing.
         */
        @Override
        public void run() {
            mbRunning = true;
            // Gives this thread a looper so loginHandler receives the request result here.
            // Looper.loop below blocks until handleMessage records the code and quits the looper.
            Looper.prepare();
            // An array so the anonymous handler can write the result. It is read only after the
            // loop returns.
            final int[] loginResult = {SHORTCUT_FAIL};
            Handler loginHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    loginResult[0] = msg.what;
                    Looper.myLooper().quit();
                }
            };
            if (mBinder != null) {
                mBinder.StartProxy(((ManualBookmark) mBookmark.get()).getHostname());
            }
            gnwayAppUtil.requestApplist(mHostUrl, mBookmark.getUserSet(), mBookmark.getUsername(), mBookmark.getPassword(), loginHandler);
            Looper.loop();

            int nCreated = 0;
            // Read whatever the login result; it becomes arg2 of the message that is posted.
            int nApps = gnwayAppUtil.getListCount();
            if (loginResult[0] == GNAppUtil.Request_Success) {
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String serverRef = ConnectionReference.getManualBookmarkReference(mBookmark.getId());
                // Stops early when StopRunning clears the flag.
                for (int i = 0; i < nApps && mbRunning; i++) {
                    GNAppObj app = gnwayAppUtil.getObjApp(i);
                    // Asks for the icon when none is loaded yet, since a shortcut is made only
                    // when a bitmap is present.
                    if (app.getBitmap() == null) {
                        gnwayAppUtil.getBitmapFromUrl(app.getIconUri(), i);
                    }
                    // The link is built from the app's URI and the device's ANDROID_ID. A shortcut
                    // is made only when the link is longer than 32 characters and an icon exists.
                    String link = LibWelneNia.getGNLink(app.getGnrUri(), deviceId);
                    if (link.length() > 32 && app.getBitmap() != null) {
                        String appName = app.getAppName();
                        // Removes an older shortcut named without the last extension before adding
                        // the new one. "Editor.exe" removes "Editor", while "readme" or ".cfg" (a
                        // dot at position 0) use the whole name.
                        int end = appName.lastIndexOf('.');
                        gnwayAppUtil.deleteShortCut(HomeActivity.this, end > 0 ? appName.substring(0, end) : appName);
                        gnwayAppUtil.createShortCut(HomeActivity.this, appName, app.getBitmap(), link, serverRef);
                        nCreated++;
                    }
                }
            }
            // Copied to a local variable so a StopRunning call between the check and the send
            // cannot null it mid-use.
            Handler handler = mHandler;
            if (mbRunning && handler != null) {
                // For example, 3 shortcuts out of 5 apps posts SHORTCUT_FINISH with arg1 3 and
                // arg2 5. A successful login with 0 apps posts 0 and 0.
                int what = (loginResult[0] == GNAppUtil.Request_Success) ? SHORTCUT_FINISH : SHORTCUT_FAIL;
                handler.sendMessage(handler.obtainMessage(what, nCreated, nApps));
            }
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread. It receives the GNAppUtil request codes and the two shortcut codes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes the loading dialog and opens the app list with the bookmark fields stored
                // at selection time.
                case GNAppUtil.Request_Success:

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    Bundle bundle = new Bundle();
                    Intent intent = new Intent();

                    bundle.putString("itemName", serverName);
                    bundle.putString("address", address);
                    bundle.putString("port", port);
                    bundle.putString("conRef", curRefStr);

                    intent.putExtras(bundle);
                    intent.setClass(HomeActivity.this, GNApplicationListActivity.class);

                    startActivity(intent);
                    break;
                case GNAppUtil.Request_Network_Fail:
                {
                    errStr = getString(R.string.NetworkFail);
                }
                break;
                case GNAppUtil.Request_Connect_Fail:
                {
                    errStr = getString(R.string.ConnectSererFail);
                }
                break;
                case GNAppUtil.Request_Invalid_Password:
                {
                    errStr = getString(R.string.InvalidPassword);
                    GNFileLog.log(TAG, errStr);
                }
                break;
                case GNAppUtil.Request_Alert_Error:
                {
                    // Markers used to pull readable text out of an HTML error page sent by the
                    // server.
                    final String pStr = "<SCRIPT LANGUAGE=JavaScript>alert(\"";
                    final String aStr = "\");history.back(-1);</SCRIPT>";
                    final String bStr = "<font color";
                    final String cStr = "</font>";

                    errStr = (String) msg.obj;
                    // When the page holds a script alert and a closing font tag, the text is
                    // rebuilt as the part before the script, the alert text, and the rest from the
                    // first "</font>". For example, Err<SCRIPT
                    // LANGUAGE=JavaScript>alert("Bad");history.back(-1);</SCRIPT></font> becomes
                    // ErrBad</font>. The +7 skips alert(" and the -2 drops ") before the
                    // semicolon.
                    if (errStr.indexOf("alert") > 0 && errStr.indexOf("<SCRIPT") >= 0 && errStr.indexOf(";", errStr.indexOf("alert") + 9) >= 0 && errStr.indexOf(cStr) >= 0) {
                        errStr.replace(pStr, " ");
                        errStr.replace(aStr, " ");
                        String before = errStr.substring(0, errStr.indexOf("<SCRIPT"));
                        String mid = errStr.substring(errStr.indexOf("alert") + 7, errStr.indexOf(";", errStr.indexOf("alert") + 9) - 2);
                        String after = errStr.substring(errStr.indexOf("</font>"));
                        errStr = before + mid + after;
                    }
                    // A known server message found after position 0 is replaced by a fixed short
                    // text.
                    if (errStr.indexOf("\u52a8\u6001\u57df\u540d\u4e3b\u673a\u4e0d\u80fd\u6b63\u5e38\u8bbf\u95ee") > 0) {
                        errStr = "\u57df\u540d\u9519\u8bef";
                    } else {
                        // Otherwise, when "<font color" appears after position 0 with "</font>"
                        // after it, only the text between the tag's ">" and "</font>" is kept. For
                        // example, Login<font color=red>Wrong</font> becomes Wrong.
                        if (errStr.indexOf(bStr) > 0 && errStr.indexOf(cStr) > errStr.indexOf(bStr)) {
                            errStr = errStr.substring(errStr.indexOf(bStr), errStr.indexOf(cStr));
                            errStr = errStr.substring(errStr.indexOf(">") + 1);
                        }
                    }
                }
                break;
                case GNAppUtil.Request_Connect_Timeout:
                {
                    errStr = getString(R.string.ConnectTimeOut);
                }
                break;
                case GNAppUtil.Request_Cloud_Invalid_User:
                {
                    errStr = getString(R.string.cloudusernotfound);
                }
                break;
                case GNAppUtil.Request_Invalid_Server:
                {
                    errStr = getString(R.string.involidserver);
                }
                break;
                case SHORTCUT_FINISH:
                {
                    // Equal counts, including 0 of 0, show the success text; otherwise the message
                    // reports how many of how many were made.
                    if (msg.arg1 == msg.arg2) {
                        errStr = getString(R.string.create_shortcut_success);
                    } else {
                        errStr = String.format(getString(R.string.create_shortcut_finish), msg.arg1, msg.arg2);
                    }
                }
                break;
                case SHORTCUT_FAIL: {
                    errStr = getString(R.string.create_shortcut_fail);
                }
                break;
            }
            // Every code except success and NET_INACTIVE shows errStr in a dialog. A code that
            // matches no case reuses whatever errStr the last message left.
            if (msg.what != NET_INACTIVE && msg.what != GNAppUtil.Request_Success) {
                LayoutInflater layoutInflater = LayoutInflater.from(HomeActivity.this);
                final Dialog dlg1 = new Dialog(HomeActivity.this, R.style.dialog);
                View layout = layoutInflater.inflate(R.layout.alert_dialog, null);

                ((TextView) layout.findViewById(R.id.alert_message)).setText(errStr);
                ((TextView) layout.findViewById(R.id.negativeButton)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gnwayAppUtil.terminateGetIcons();
                        dlg1.dismiss();
                    }

                });
                dlg1.setContentView(layout);
                dlg1.setCanceledOnTouchOutside(false);
                dlg1.show();
            }
            // The loading dialog is closed after any message, so a failed request never leaves it
            // on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            super.handleMessage(msg);
        }
    };
}
