/*
 * Lets the user pick a paired Bluetooth printer and send it a test job. onCreate lists bonded
 * devices. Tapping a row checks the address at its end, highlights the row and saves the entry.
 * The print button splits the saved entry into a name and an address, then either offers a bundled
 * test asset for that name or opens a file chooser, whose result onActivityResult reads into
 * PrintData. BluetoothPrint runs each job on a new thread, and mLockPrint makes the jobs run one
 * at a time. UIHandler turns the thread's messages into a toast and a result dialog on the main
 * thread, while PrintData and BlueToothAddress are shared between click handlers and print
 * threads.
 */
package com.lanlero.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.model.GNBlueToothPrinter;

import gnway.rdp.gnway.tkpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GNBlueToothActivity  extends Activity implements OnClickListener{
    private static final String TAG = "GNBlueToothActivity";
    public static String         EXTRA_DEVICE_ADDRESS = "BluetoothAddress";
    private ArrayAdapter<String> mPairedDevice = null;
    private BluetoothAdapter    mBluetoothAdapter = null;
    /**
     * Created in onCreate and held by a print thread from its state check through Finish, so a
     * second tap waits until the first job has released it.
     */
    private  Lock               mLockPrint = null;
    /**
     * Message codes for uiHandler: PRINT_REQUEST carries the job's final state in arg1, and
     * PRINT_CONNECT carries the address being connected in obj.
     */
    private final static int    PRINT_REQUEST = 10011;
    private final static int    PRINT_CONNECT = 10012;

    /**
     * Set by the print button from the saved entry, then read by the print thread when connecting
     * and by the invalid-address message.
     */
    private String              BlueToothAddress = "";
    /**
     * One printer object serves every job, and its current state decides whether a job connects
     * first.
     */
    private GNBlueToothPrinter  blueToothPrinter = new GNBlueToothPrinter();

    /**
     * Request code passed to the file chooser and matched in onActivityResult.
     */
    private final static int    FILE_SELECT_CODE = 1001;

    /**
     * Holds the asset path built by the print button or the filesystem path of a chosen file, and
     * is null when a content URI gives no path.
     */
    private String              TestFilePath = "";
    private CheckBox            cb_bigdata = null;
    private TextView            et_paired_device = null;
    private Button              bn_print_test = null;
    /**
     * vLast is the row currently highlighted, and mColor is the row background captured on the
     * first valid tap, where 0 means not captured yet.
     */
    private View                vLast = null;
    private int                 mColor = 0;
    private GNTitleBar          title_bar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful file-chooser result is handled; any other result leaves the screen
        // unchanged.
        if (Activity.RESULT_OK == resultCode
            && requestCode == FILE_SELECT_CODE) {
            // Get the Uri of the selected file 
            super.onActivityResult(requestCode, resultCode, data);
            Uri uri = data.getData();
            String scheme = uri.getScheme();
            // A URI with no scheme is treated like a file URI, and its path is used directly.
            if (scheme == null
                || ContentResolver.SCHEME_FILE.equals(scheme)) {
                TestFilePath = uri.getPath();
            } else {
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    // A content URI is resolved to a filesystem path through the DATA column. If
                    // there is no row, no such column or no path in it, TestFilePath stays null
                    // and the file is read through the content resolver below.
                    String[] columns = { MediaStore.Images.Media.DATA };
                    TestFilePath = null;

                    Cursor cursor = GlobalApp.getContext().getContentResolver().query(uri, columns, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (idx > -1){
                                TestFilePath = cursor.getString(idx);
                            }
                        }
                        cursor.close();
                    }
                }
            }
            int nFileLen = 0;

            // A known path is read through File; otherwise the URI is opened through the content
            // resolver.
            File file = (null != TestFilePath) ? new File(TestFilePath) : null;
            try {
                InputStream instream = (null != file) ? new FileInputStream(file) : getContentResolver().openInputStream(uri);
                // The buffer is sized to the file length (or what the content stream has available)
                // and filled by a single read. nFileLen is the number of bytes actually read.
                byte[] buffer=new byte[(null != file) ? (int) file.length() : instream.available()];
                // PrintData refers to this same array, so the job started below prints whatever
                // the read places in it.
                PrintData = buffer;

                nFileLen = instream.read(buffer);
                instream.close();
            } catch (IOException e) {
                Log.w(TAG,e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }

            // When read returns 0 bytes, the user is told and nothing is sent to the printer.
            if(0 == nFileLen){
                Toast.makeText(this, "The file is empty", Toast.LENGTH_LONG).show();
                return;
            }
            BluetoothPrint();
        }

    }

    /**
     * Created in onCreate on the main thread, so handleMessage runs there while print threads only
     * post messages.
     */
    private class UIHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case PRINT_REQUEST:
                // A job that ends after the screen is destroyed has no window for its dialog.
                if (isDestroyed())
                    break;
                // arg1 is the state left by the print thread: a connect failure,
                // STATE_PRINT_SUCCESS, STATE_PRINT_ERR, or whatever GetState returned.
                int nCode = msg.arg1;
                BluetoothMessage(nCode);
                break;
            case PRINT_CONNECT:
                // The toast reads as the connecting string, a colon and newline, then the address.
                String sMsg = getResources().getString(R.string.bluetooth_start);
                sMsg += ":\n";
                sMsg += (String) msg.obj;
                Toast.makeText(GNBlueToothActivity.this,
                    sMsg, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
    };

    private UIHandler            uiHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen is locked to portrait before super.onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bluetooth_layout);
        // The result stays canceled, because nothing else in this class sets one.
        setResult(Activity.RESULT_CANCELED);
        setTitle(R.string.bluetooth_device);

        mLockPrint = new ReentrantLock();
        uiHandler = new UIHandler();

        // Each item is added as name, newline, address; the click listener and the print button
        // both parse that format.
        mPairedDevice = new ArrayAdapter<String>(this, R.layout.bluetooth_name);
        ListView PairedDeviceList = (ListView) findViewById(R.id.paired_devices);
        PairedDeviceList.setAdapter(mPairedDevice);
        PairedDeviceList.setOnItemClickListener(mDeviceClickListener);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> PairedDevices = mBluetoothAdapter.getBondedDevices();
        if (PairedDevices.size() > 0) {
            for (BluetoothDevice device : PairedDevices) {
                mPairedDevice.add(device.getName() + "\n" + device.getAddress());
            }
        }
        cb_bigdata = (CheckBox)findViewById(R.id.print_checkBox_BigData);
        cb_bigdata.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                String sBigData = (cb_bigdata.isChecked()) ? "true" : "false";
                GNSharedPreferences.setExpandComponentData(GNBlueToothActivity.this, "print_big_data", sBigData);
            }
        });

        String sBigData = GNSharedPreferences.getExpandComponentData(GNBlueToothActivity.this, "print_big_data");
        // The match ignores case, and any stored value other than "true" leaves the box unchecked.
        boolean bChecked = 0 == sBigData.compareToIgnoreCase("true");
        cb_bigdata.setChecked(bChecked);
        et_paired_device = (TextView) findViewById(R.id.title_paired_device);
        // Restores the last chosen entry, which the print button later splits into name and
        // address.
        et_paired_device.setText(GNSharedPreferences.getExpandComponentData(GNBlueToothActivity.this, "printname"));
        bn_print_test = (Button) findViewById(R.id.bluetooth_scan);
        bn_print_test.setOnClickListener(mClickListener);
        title_bar = (GNTitleBar) findViewById(R.id.bluetooth_titleBar);
        title_bar.setTitleText(R.string.set_print);
        title_bar.setOnTitleClickListener(new GNTitleBar.OnTitleClickListener()
        {   
            @Override  
            public void leftOnClick(View v)
            {
                // The left title button closes the screen; the title and right buttons do nothing.
                finish();
            }

            @Override
            public void titleOnClick(View v){}
            @Override
            public void rightOnClick(View v){}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Maps a final printer state to a message, adding a tag for which connect step failed, and
     * shows it in a custom dialog. An unrecognised code is only logged, and no dialog is shown.
     */
    private void BluetoothMessage(int code){
    	final Dialog dlg;
        String Msg;
        switch (code) {
        case GNBlueToothPrinter.STATE_NULL:
            Msg = getResources().getString(R.string.bluetooth_disconnect);
            break;
        case GNBlueToothPrinter.STATE_SOCKET_FAILED:
            Msg = getResources().getString(R.string.bluetooth_connect_fail);
            Msg += "(Socket)";
            break;
        case GNBlueToothPrinter.STATE_CONNECT_FAILED:
            Msg = getResources().getString(R.string.bluetooth_connect_fail);
            Msg += "(Connect)";
            break;
        case GNBlueToothPrinter.STATE_OUTPUTSTREAM_ERR:
            Msg = getResources().getString(R.string.bluetooth_connect_fail);
            Msg += "(OutputStream)";
            break;
        case GNBlueToothPrinter.STATE_PRINT_ERR:
            Msg =getResources().getString(R.string.bluetooth_print_fail);
            break;
        case GNBlueToothPrinter.STATE_PRINT_SUCCESS:
            Msg =getResources().getString(R.string.bluetooth_print_success);
            break;
        case GNBlueToothPrinter.STATE_ADDRESS_INVALID:
            Msg =getResources().getString(R.string.bluetooth_address_invalid);
            // The rejected address is appended so the user sees which value failed.
            Msg += "\n" + BlueToothAddress;
            break;
        default:
            Log.e(TAG, "BluetoothMessage get unknown code:" + String.valueOf(code));
            return;
    }
        LayoutInflater layoutInflater = LayoutInflater.from(GNBlueToothActivity.this);
        dlg = new Dialog(GNBlueToothActivity.this,R.style.dialog);
        final View layout = layoutInflater.inflate(R.layout.alert_dialog, null);
        ((TextView)layout.findViewById(R.id.alert_message)).setText(Msg);
        ((TextView)layout.findViewById(R.id.negativeButton)).setOnClickListener(
            new android.view.View.OnClickListener(){
             @Override
             public void onClick(View v) {
                 dlg.dismiss();
             }
        });
        dlg.setContentView(layout);
        // Tapping outside does not close the dialog; only its negative button dismisses it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    private void BluetoothPrint(){
        // Each job keeps the data it was started with, so a later job cannot replace it.
        final byte[] data = PrintData;
        // A new thread is made per call, and the lock makes back-to-back jobs run in order rather
        // than at once.
        Thread thread = new Thread(new Runnable() {
        @Override public void run() {
          mLockPrint.lock();
          Log.d(TAG, "BluetoothPrint thread: lock.lock()");
          // STATE_NULL triggers a connect attempt, and the state is read again afterwards.
          // Whatever state remains other than STATE_CONNECT_OK is passed on unchanged as the message code.
          int result = blueToothPrinter.GetState();
          if(GNBlueToothPrinter.STATE_NULL == result)
          {
              Message msg = new Message();
              msg.what=PRINT_CONNECT;
              msg.obj=BlueToothAddress;
              // The toast is posted before ConnectPrinter, so the user sees it while the connect
              // is in progress.
              uiHandler.sendMessage(msg);

              Log.i(TAG, "BluetoothPrint thread: ConnectPrinter");
              blueToothPrinter.ConnectPrinter(BlueToothAddress);
              result = blueToothPrinter.GetState();
          }
          try {
              // The one-second pause runs on every job, whether or not a connect was attempted.
              Thread.sleep(1000);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
          if(GNBlueToothPrinter.STATE_CONNECT_OK == result){
              // With no data, a connected job leaves result as STATE_CONNECT_OK, and that value is
              // what gets reported.
              if(null != data){
                    // A true return becomes STATE_PRINT_SUCCESS after a short pause, and false
                    // becomes STATE_PRINT_ERR.
                    if(blueToothPrinter.write(data,true)){
                         try {
                             Thread.sleep(100);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                         result = GNBlueToothPrinter.STATE_PRINT_SUCCESS;
                         // The shared PrintData is cleared only on success; this job keeps
                         // printing from its local data.
                         PrintData = null;
                    }
                    else{
                        result = GNBlueToothPrinter.STATE_PRINT_ERR;
                    }
              }
          }
          // Finish runs after success and after failure alike, and the lock is released before the
          // result is posted.
          blueToothPrinter.Finish();
          mLockPrint.unlock();
          Message msg = new Message();
          msg.what=PRINT_REQUEST;
          msg.arg1=result;
          uiHandler.sendMessage(msg);
            }
          });
        thread.start();
    }

    byte[] PrintData;
    private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Any running discovery is stopped as soon as a row is chosen.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            String info = ((TextView) v).getText().toString();
            // The last 17 characters are taken, the length of a colon-separated address;
            // "Printer\n00:11:22:33:44:55" gives "00:11:22:33:44:55".
            String address = info.substring(info.length() - 17);
            // An invalid address only shows a dialog; the highlight and the saved entry stay as
            // they were.
            if(! BluetoothAdapter.checkBluetoothAddress(address)){
                String Msg = info + "\n" + getResources().getString(R.string.bluetooth_address_invalid);
                AlertDialog.Builder builder = new AlertDialog.Builder(GNBlueToothActivity.this);
                builder.setIcon(R.drawable.icon);
                builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setMessage(Msg);
                builder.show();
            }
            else{
                // Tapping the highlighted row again skips recolouring, but the entry is still
                // saved.
                if(vLast != v){
                    if(0 == mColor){
                        ColorDrawable mDrawableColor = (ColorDrawable) v.getBackground();
                        mColor = mDrawableColor.getColor();
                    }
                    if(null != vLast){
                        // The previously highlighted row gets back the background captured on the
                        // first tap.
                        vLast.setBackgroundColor(mColor);
                    }
                    vLast = v;
                    v.setBackgroundColor(Color.parseColor("#22ee22"));
                }
                et_paired_device.setText(info);
                // Saved under "printname" so onCreate restores it next time.
                GNSharedPreferences.setExpandComponentData(GNBlueToothActivity.this, "printname", info);
            }
        }
    };

    /**
     * The activity-level listener does nothing, because the print button uses mClickListener.
     */
    @Override
    public void onClick(View v) {
    }

    private OnClickListener mClickListener = new OnClickListener()
    {
    	@Override
        public void onClick(View v)
        {
    	    final Dialog dlg;
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(100);
            BlueToothAddress = et_paired_device.getText().toString();
            // Text before the newline is the device name and text after it is the address. With no
            // newline, the whole text is the address, and TestFilePath keeps its previous value
            // before the prefix is added.
            int nNL = BlueToothAddress.indexOf('\n');
            if(nNL != -1){
                TestFilePath = BlueToothAddress.substring(0, nNL);
                BlueToothAddress = BlueToothAddress.substring(nNL + 1);

                // A name containing either marker becomes one fixed asset name, so name variants
                // share a test file; any other name is used as it is.
                if (TestFilePath.indexOf("PT-66DC") != -1) {
                    TestFilePath = "PT-66DC";
                } else if (TestFilePath.indexOf("InnerPrinter") != -1) {
                    TestFilePath = "SUNMI-V2Pro-InnerPrinter";
                }
            }
            // Test files are looked up under the BLTPrinter asset folder, as in
            // "BLTPrinter/Printer".
            TestFilePath = "BLTPrinter/" + TestFilePath;

            int nLen = 0;
            // This only probes the asset: if it is missing, open throws, nLen stays 0, and the
            // else branch opens the file chooser.
            try {
                InputStream in = getResources().getAssets().open(TestFilePath);
                nLen = in.available();
                in.close();
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
                e.printStackTrace();
            }

            // When the asset exists, a yes/no dialog lets the user print it or pick a file
            // instead.
            if(nLen > 0){
                LayoutInflater layoutInflater = LayoutInflater.from(GNBlueToothActivity.this);
                dlg = new Dialog(GNBlueToothActivity.this, R.style.dialog);
                final View layout = layoutInflater.inflate(R.layout.alert_dialog_yesno, null);

                ((TextView) layout.findViewById(R.id.alert_message)).setText(R.string.bluetooth_has_Test_file);
                ((TextView) layout.findViewById(R.id.positiveButton)).setText(R.string.yes);
                ((TextView) layout.findViewById(R.id.negativeButton)).setText(R.string.no);
                ((TextView) layout.findViewById(R.id.positiveButton)).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            InputStream in = getResources().getAssets().open(TestFilePath);
                            int nLen = in.available();
                            // The buffer is sized by available and filled by one read before the
                            // job starts. If an IOException occurs, nothing is printed, but the
                            // dialog is still dismissed.
                            PrintData = new byte[nLen];
                            in.read(PrintData);
                            in.close();
                            BluetoothPrint();
                        } catch (IOException e) {
                            Log.i(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                        dlg.dismiss();
                    }
                });
                ((TextView) layout.findViewById(R.id.negativeButton)).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser accepts any openable file, and its result arrives in
                        // onActivityResult under FILE_SELECT_CODE. Without a file manager, a toast
                        // is shown instead.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            startActivityForResult(
                                Intent.createChooser(intent, "请选择一个要上传的文件"),
                                FILE_SELECT_CODE);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(GNBlueToothActivity.this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
                        }
                        dlg.dismiss();
                    }
                });
                dlg.setContentView(layout);
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
            else{
                // Create the ACTION_GET_CONTENT Intent
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(
                        Intent.createChooser(intent, "请选择一个要上传的文件"),
                        FILE_SELECT_CODE);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(GNBlueToothActivity.this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
