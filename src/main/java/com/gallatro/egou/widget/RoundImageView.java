/*
 * Reads the roundRadius attribute from layout XML into a public field; the view draws no rounding
 * itself.
 */
package com.gallatro.egou.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gallatro.egou.R;

/**
 * An ImageView whose bitmaps Pfile rounds with roundRadius (pixels; 0 leaves them square).
 */
public class RoundImageView extends ImageView {
	public int roundRadius = 0;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// Without the attribute the radius stays 0.
		roundRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_roundRadius, 0);
		// recycle hands the TypedArray back to the framework; it must not be used afterwards.
		a.recycle();
	}
}
