/*
 * A list row that is both its data, as a Json, and its lazily inflated view. The adapter's
 * update_view reads fields with str and fills the row through find, text_view, set_text and the
 * like. All of them go through view(), so the first helper call inflates the layout. With layout 0
 * there is no view and every helper does nothing.
 */
package com.rentenix;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * One list row: its data (the holder is the Json itself), its layout and its view, inflated once
 * on first use and kept (BaseListAdapter never reuses convertView). The view helpers behave as
 * BaseFragment's do.
 */
public class BaseViewHolder extends Json {
	/**
	 * Public so it can be set before the first view() call; after inflation a new value has no
	 * effect.
	 */
	public int layout = 0;
	private View view = null;

	public BaseViewHolder(int layout) {
		this.layout = layout;
	}

	/**
	 * The row's data is copied in, so later changes to data do not reach the holder.
	 */
	public BaseViewHolder(int layout, Json data) {
		this.layout = layout;
		copy(data);
	}

	/**
	 * True until view() has inflated the row.
	 */
	public boolean empty_view() {
		return view == null;
	}

	public View view() {
		// Inflated once; later calls return the same view, so colors and visibility set on it stay
		// with the row.
		if (view == null && layout != 0)
			view = BaseApp.inflate(layout);
		return view;
	}

	public View find(int element_id) {
		View v = view();
		return v == null ? null : v.findViewById(element_id);
	}

	public TextView text_view(int resource_id) {
		return (TextView) find(resource_id);
	}

	public ImageView image_view(int resource_id) {
		return (ImageView) find(resource_id);
	}

	public void show(int element_id) {
		View v = find(element_id);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public void hide(int element_id) {
		View v = find(element_id);
		if (v != null)
			v.setVisibility(View.GONE);
	}

	/**
	 * Needs a public setText(CharSequence) on the view's class; any failure is swallowed.
	 */
	public void set_text(int element_id, String text) {
		View v = find(element_id);
		if (v != null) {
			try {
				Method method = v.getClass().getMethod("setText", CharSequence.class);
				method.invoke(v, text);
			} catch (Exception e) {
			}
		}
	}

	public void set_background(int element_id, int resource_id) {
		View v = find(element_id);
		if (v != null) {
			BaseApp.invoke_direct(v, "setBackgroundResource", resource_id);
		}
	}

	public void onclick(int element_id, View.OnClickListener listener) {
		View v = find(element_id);
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
}
