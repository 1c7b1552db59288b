/*
 * Shows one of two drawable resources and swaps them together with checked, on a tap or on
 * check(); check() only ever sets, never clears.
 */
package com.rentenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Image that shows one drawable when checked and another when not; it starts unchecked, check()
 * checks it and a tap toggles it. Subclasses set the two drawables in into().
 */
public class CheckBoxImage extends ImageView {
	public int check_box_image_checked = 0;
	public int check_box_image_unchecked = 0;
	private boolean checked = false;

	public CheckBoxImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// into() runs from this superclass constructor, before a subclass's own field
		// initializers, so it must assign the two ids directly.
		into();
		setImageResource(check_box_image_unchecked);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				checked = !checked;
				setImageResource(checked ? check_box_image_checked : check_box_image_unchecked);
			}
		});
	}

	/** Hook: set check_box_image_checked and check_box_image_unchecked here. */
	public void into() {
	}

	public void check() {
		checked = true;
		setImageResource(check_box_image_checked);
	}
}
