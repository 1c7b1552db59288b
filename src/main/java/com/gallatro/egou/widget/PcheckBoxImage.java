/*
 * Subclass of CheckBoxImage whose constructors all chain to the three-argument super constructor,
 * and which supplies the app's own checked and unchecked drawables.
 */
package com.gallatro.egou.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rentenix.widget.CheckBoxImage;
import com.gallatro.egou.R;

/**
 * 选择和取消选择的显示图
 */
public class PcheckBoxImage extends CheckBoxImage {
	public PcheckBoxImage(Context context) {
		this(context, null);
	}

	public PcheckBoxImage(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public PcheckBoxImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	/**
	 * Fills check_box_image_checked and check_box_image_unchecked with this app's drawable ids.
	 */
	@Override
	public void into(){
		check_box_image_checked= R.drawable.check_image_checked;
		check_box_image_unchecked= R.drawable.check_image_unchecked;
	}
}
