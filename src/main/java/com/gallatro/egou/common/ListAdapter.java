/*
 * Fixes the tip-text view id for the app's lists; subclasses supply update_view.
 */
package com.gallatro.egou.common;

import android.widget.ListView;

import com.rentenix.BaseListAdapter;
import com.gallatro.egou.R;

/**
 * The app's list adapter. The empty-list tip row (app_list_nodata_tip) shows its text in R.id.tip.
 * Anonymous subclasses call their screen's methods by simple name, so nothing else is declared
 * here.
 */
public abstract class ListAdapter extends BaseListAdapter {
	public ListAdapter(ListView list) {
		super(list);
		// Runs right after super(list), so the id is in place before any subclass uses the
		// adapter.
		view_text_view = R.id.tip;
	}
}
