/*
 * Custom title bar that inflates a left button, a centre title and a right button. It forwards
 * each click to one registered OnTitleClickListener. A static size class set from the display
 * metrics chooses pixel font sizes when each bar is built. SetResolution must therefore run before
 * a bar is inflated for it to affect that bar's text. Activities in this package hide the right
 * button and use the left one to close themselves.
 */
package com.lanlero.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gnway.rdp.gnway.tkpro.R;

public class GNTitleBar extends LinearLayout {
	
	private Context context;
	
	private Button leftButton;
	
	private Button rightButton;
	
	private TextView titleText;
	
	private OnTitleClickListener onTitleClickListener;
	/**
	 * Shared by every title bar; -1 until SetResolution runs, and a bar built while it is -1 keeps
	 * the layout's font sizes.
	 */
	private static int resolution = -1;// 0 - lowest, 1 - low, 2 - high, 3 - highest
	/**
	 * Sorts screens by long and short pixel side. 1280x720 gives 3, because 1280 > 854 and 720 >
	 * 480. 800x480 gives 1, because the short side is not above 480. 480x320 gives 0. This method
	 * only ever sets 0, 1 or 3.
	 */
	public static void SetResolution(DisplayMetrics displayMetrics)
	{
		int nlong = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int nshort =  Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		if(nlong > 480 && nshort > 320)
		{
			if(nlong > 854 && nshort > 480)
			{
				resolution = 3;
			}
			else
			{
				resolution = 1;
			}
		}
		else 
		{
			resolution = 0;
		}
		return;
	
	}
	
	public GNTitleBar(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	public GNTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	private void initView() {
		// Inflating with this bar as root attaches the title layout's views directly to the
		// LinearLayout.
		View titleBarView = LayoutInflater.from(context).inflate(R.layout.title_bar, this);
		leftButton = (Button) titleBarView.findViewById(R.id.left_button);
		rightButton = (Button) titleBarView.findViewById(R.id.right_button);
		titleText = (TextView) titleBarView.findViewById(R.id.titleText);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before a listener is registered are ignored, not treated as errors.
				if (onTitleClickListener != null) {
					onTitleClickListener.leftOnClick(v);
				}
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleClickListener != null) {
					onTitleClickListener.rightOnClick(v);
				}
			}
		});
		titleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleClickListener != null) {
					onTitleClickListener.titleOnClick(v);
				}
			}
		});
		
		// Sizes are in raw pixels, not scaled units. Value 0 and the unset -1 fall to default and
		// keep the layout's sizes.
		switch(resolution)
		{
		case 1:
			this.leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
			this.rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
			this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
			break;
		case 2:
		case 3:
			this.rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
			this.leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
			this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置标题栏中间的文本内容
	 * @param textId 资源ID
	 */
	public void setTitleText(int textId) {
		titleText.setText(textId);
	}
	/**
	 * 设置标题栏中间的文本内容
	 * @param text 文本内容
	 */
	public void setTitleText(String text) {
		titleText.setText(text);
	}
	/**
	 * 将标题栏左按钮移除
	 */
	public void setLeftButtonGone() {
		leftButton.setVisibility(View.GONE);
	}
	/**
	 * 设置标题栏左按钮中的文本内容
	 * @param textId 资源ID
	 */
	public void setLeftButtonText(int textId) {
		leftButton.setText(textId);
	}
	/**
	 * 为标题栏左按钮设置一个背景图片
	 * @param resId 资源ID
	 */
	public void setLeftButtonBg(int resId) {
		leftButton.setBackgroundDrawable(context.getResources().getDrawable(resId));
	}
	/**
	 * 将标题栏右按钮移除
	 */
	public void setRightButtonGone() {
		rightButton.setVisibility(View.GONE);
	}
	
	/**
	 * 设置标题栏右按钮中的文本内容
	 * @param textId 资源ID
	 */
	public void setRightButtonText(int textId) {
		rightButton.setText(textId);
	}
	
	/**
	 * 为标题栏右按钮设置一个背景图片
	 * @param resId 资源ID
	 */
	public void setRightButtonBg(int resId) {
		rightButton.setBackgroundDrawable(context.getResources().getDrawable(resId));
	}
	
	/**
	 * 向标题栏控件注册一个监听器，用于监听用户的点击事件。
	 */
	public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
		// Only one listener is kept; a new call replaces the previous one, and null stops click
		// forwarding.
		this.onTitleClickListener = onTitleClickListener;
	}

	/**
	 * 该接口需要在有标题栏的Activity中实现，用于监听用户的点击事件。
	 */
	public interface OnTitleClickListener {
		
		/**
		 * 当点击标题栏中间文本时触发此方法。
		 * @param v 被点击的View对象
		 */
		public void titleOnClick(View v);
		
		/**
		 * 当点击标题栏左按钮时触发此方法。
		 * @param v 被点击的View对象
		 */
		public void leftOnClick(View v);
		
		/**
		 * 当点击标题栏右按钮时触发此方法。
		 * @param v 被点击的View对象
		 */
		public void rightOnClick(View v);
		
	}
	
	
}
