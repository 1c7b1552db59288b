/*
 * Builds a minus button, a number-only EditText and a plus button in code, in one vertically
 * centered row, and attaches no listeners. The fields are public so the holding screen can hook
 * the buttons and the text and fire onNumChangeListener itself.
 */
package com.gallatro.egou.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.gallatro.egou.R;

/**
 * The count control: a minus button, the count and a plus button in a row. The screen that holds
 * it handles the clicks and the typing, and calls onNumChangeListener itself.
 */
public class AddAndSubView extends LinearLayout {
	public ImageButton addButton;
	public ImageButton subButton;
	public EditText editText;
	public OnNumChangeListener onNumChangeListener = null;

	public interface OnNumChangeListener {
		void onNumChange(View view, int num);
	}

	public AddAndSubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 36 dp in pixels: at density 2.0 the buttons are 72 x 72 px and the count field 144 x 72.
		int size = (int) (36 * getResources().getDisplayMetrics().density);

		subButton = new ImageButton(context);
		subButton.setBackgroundResource(R.drawable.btn_submit_sub);
		addView(subButton, new LayoutParams(size, size));

		editText = new EditText(context);
		editText.setBackgroundResource(R.drawable.submit_edit_bg);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setGravity(Gravity.CENTER);
		editText.setSingleLine(true);
		editText.setPadding(0, 0, 0, 0);
		// The count starts at 1; zero padding keeps the digits inside the 36 dp height.
		editText.setText("1");
		addView(editText, new LayoutParams(size * 2, size));

		addButton = new ImageButton(context);
		addButton.setBackgroundResource(R.drawable.btn_submit_add);
		addView(addButton, new LayoutParams(size, size));
	}
}
