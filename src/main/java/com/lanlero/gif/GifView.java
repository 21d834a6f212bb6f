/*
 * An ImageView that decodes a GIF resource with ImageDecoder, starts its animation, and falls back
 * to the plain resource when decoding fails.
 */
package com.lanlero.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows an animated GIF resource and plays it.
 */
public class GifView extends ImageView {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		try {
			Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
			setImageDrawable(gif);
			// Only an animated result is Animatable, and it stays on its first frame until start()
			// is called.
			if (gif instanceof Animatable) {
				((Animatable) gif).start();
			}
		} catch (IOException e) {
			// On a decode error the resource is still shown, as a still image.
			setImageResource(resId);
		}
	}
}
