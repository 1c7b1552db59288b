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

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		roundRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_roundRadius, 0);
		a.recycle();
	}
}
