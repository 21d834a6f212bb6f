/*
 * Opens an RFCOMM connection to a Bluetooth device by address and sends text or raw bytes to it
 * through the socket's output stream. ConnectPrinter must succeed before any write, because the
 * write methods use the stream it sets. Finish closes the stream and socket and resets the state.
 * The outcome of the last connect attempt is kept in mState as one of the STATE_ constants and
 * read through GetState.
 */
package com.lanlero.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class GNBlueToothPrinter {
    private static final String TAG = GNBlueToothPrinter.class.getSimpleName();
    public static final int STATE_NULL = 0x00;
    public static final int STATE_CONNECT_OK = 0x01;
    public static final int STATE_SOCKET_FAILED = 0x02;
    public static final int STATE_CONNECT_FAILED = 0x03;
    public static final int STATE_OUTPUTSTREAM_ERR = 0x04;
    public static final int STATE_PRINT_ERR = 0x05;
    public static final int STATE_PRINT_SUCCESS = 0x06;
    public static final int STATE_ADDRESS_INVALID = 0x07;
    private BluetoothSocket mSocket = null;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothDevice mBtDevice = null;
    private OutputStream mOutputStream = null;
    /**
     * Holds the bytes last encoded by write(String).
     */
    byte[] DataGBK = null;
    private static final UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private int mState = STATE_NULL;

    public GNBlueToothPrinter() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mSocket = null;
        mBtDevice = null;
        mOutputStream = null;
        DataGBK = null;
        mState = STATE_NULL;
    }

    /**
     * 打开连接蓝牙
     */
    public Boolean ConnectPrinter(String strAddress) {
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // reported as STATE_ADDRESS_INVALID.
            mBtDevice = mBtAdapter.getRemoteDevice(strAddress);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mState = STATE_ADDRESS_INVALID;
            Log.v(TAG, "ConnectPrinter getRemoteDevice:" + e.toString());
            return false;
        }
        // 关闭之前的socket
        if (mSocket != null) {
            // A failure to close the old socket aborts the connect and reports STATE_NULL.
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                mState = STATE_NULL;
                Log.v(TAG, "ConnectPrinter close socket fail:" + e.toString());
                return false;
            }
        }

        try {
            mSocket = mBtDevice.createRfcommSocketToServiceRecord(mUUID);
        } catch (IOException e) {
            mState = STATE_SOCKET_FAILED;
            Log.v(TAG, "ConnectPrinter create socket fail:" + e.toString());
            return false;
        }

        // A failed connect does not return here; it sets STATE_CONNECT_FAILED so the fallback
        // below runs. A state left from an earlier call is cleared first.
        mState = STATE_NULL;
        try {
            mSocket.connect();
        } catch (IOException e) {
            mState = STATE_CONNECT_FAILED;
            Log.v(TAG, "ConnectPrinter connect fail:" + e.toString());
        }

        // The fallback closes the socket and opens a new one through createRfcommSocket, found by
        // reflection and called with argument 1. If it fails, the method returns false with mState
        // still STATE_CONNECT_FAILED. If it works, the state stays CONNECT_FAILED until the stream
        // step below replaces it.
        if (mState == STATE_CONNECT_FAILED) {// 通过反射的方式连接

            Log.e("", "trying fallback...");
            try {
                mSocket.close();
                mSocket = (BluetoothSocket) mBtDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mBtDevice, 1);
                mSocket.connect();
                Log.e("", "Connected");
            } catch (Exception e) {
                Log.e("", "Couldn't establish Bluetooth connection!");
                return false;
            }
        }

        try {
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            mState = STATE_OUTPUTSTREAM_ERR;
            Log.v(TAG, "ConnectPrinter create OutputStream fail:" + e.toString());
            return false;
        }
        mState = STATE_CONNECT_OK;
        return true;
    }

    /**
     * 打印文字
     */
    public Boolean write(String TobePrintedWord) {
        try {
            // Two newlines are appended before GBK encoding. An unsupported charset surfaces as an
            // IOException and returns false. mState is not changed on success or failure.
            DataGBK = (TobePrintedWord + "\n\n").getBytes("GBK");
            mOutputStream.write(DataGBK);
        } catch (IOException e) {
            Log.v(TAG, "write fail:" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * 打印字节流
     */
    public Boolean writeGBK(byte[] TobePrintedByte) {
        try {
            mOutputStream.write(TobePrintedByte);
        } catch (IOException e) {
            Log.v(TAG, "write fail:" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * With bWaitTransmit, the stream is flushed and the thread sleeps one millisecond per 40
     * bytes; for example, 400 bytes wait 10 ms and fewer than 40 wait none. An interrupted sleep
     * is printed and still reported as success.
     */
    public Boolean write(byte[] RawData, boolean bWaitTransmit) {
        try {
            mOutputStream.write(RawData);
            if (bWaitTransmit) {
                mOutputStream.flush();
                Thread.sleep(RawData.length / 40);// 等待指令发完
            }
        } catch (IOException e) {
            Log.v(TAG, "write fail:" + e.toString());
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 获取打印机状态
     */
    public int GetState() {
        return mState;
    }

    /**
     * 程序退出关闭蓝牙连接
     */
    public void Finish() {
        // Stream and socket are closed in separate try blocks, so a failure closing the stream
        // still lets the socket close. A failure closing the socket skips the field resets after
        // it.
        try {
            if (null != mOutputStream) {
                mOutputStream.flush();
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch (Exception ex) {
            Log.v(TAG, "Close blue tooth channel fail:" + ex.toString());
        }
        try {
            if (null != mSocket) {
                mSocket.close();
                mSocket = null;
            }
            mBtDevice = null;
            DataGBK = null;
            mState = STATE_NULL;
        } catch (Exception ex) {
            Log.v(TAG, "Close blue tooth channel fail:" + ex.toString());
        }
    }
}
