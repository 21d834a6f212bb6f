package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;

import java.io.File;

/**
 * STAND-IN for the camera QR scanner, which can't be had here. It takes the camera's frame from a
 * picture file, the path in the system property "camera.frame" (default: camera.png in the app's
 * cache folder), and decodes its QR code with zxing.
 *
 * The QR text is a JSON object: {"server":..,"port":..,"uset":..,"user":..,"pwd":..,"CustomLabel":..}.
 * Each key becomes a string extra of the same name (a missing key stays null) and the result is
 * RESULT_OK; a picture without a readable code gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
	private static final String[] KEYS = {"server", "port", "uset", "user", "pwd", "CustomLabel"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String frame = System.getProperty("camera.frame", new File(getCacheDir(), "camera.png").getPath());
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(frame);
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
			JSONObject code = new JSONObject(text);
			Intent data = new Intent();
			for (String key : KEYS) {
				if (code.has(key)) {
					data.putExtra(key, code.getString(key));
				}
			}
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
