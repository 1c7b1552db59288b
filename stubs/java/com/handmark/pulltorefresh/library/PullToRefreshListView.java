// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (Android-PullToRefresh):
// a PullToRefreshBase around a real ListView, declared in layouts by full class name.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// A plain ListView, where the library builds its own ListView subclass.
		return new ListView(context, attrs);
	}
}
