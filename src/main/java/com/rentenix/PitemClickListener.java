/*
 * Discards the parent, clicked view and row id; a subclass that needs them cannot get them from
 * onclick().
 */
package com.rentenix;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands only the clicked position on; header views are counted in it.
 */
public abstract class PitemClickListener implements AdapterView.OnItemClickListener {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onclick(position);
	}

	public abstract void onclick(int position);
}
