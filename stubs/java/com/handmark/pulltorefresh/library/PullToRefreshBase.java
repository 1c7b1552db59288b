// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Chris Banes' Android-PullToRefresh;
// the served 2.1.1 lacks setHeaderLoadingEmpty/setFooterLoadingEmpty). A small working replacement:
// a vertical layout of [header label][refreshable view][footer label]. Pulling down while the inner view
// is at its top calls onPullDownToRefresh; pulling up while it is at its end calls onPullUpToRefresh.
// Both pulls always work; onRefreshComplete ends the refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3;

	T refreshable_view;
	TextView header, footer;
	boolean header_empty, footer_empty;
	// true once header, inner view and footer are in place (PullToRefreshScrollView forwards later children)
	boolean built;
	OnRefreshListener2<T> listener;
	int state = IDLE;
	boolean pulling;
	float down_y;
	int touch_slop, pull_min;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touch_slop = ViewConfiguration.get(context).getScaledTouchSlop();
		pull_min = (int) (40 * context.getResources().getDisplayMetrics().density);
		header = make_label(context);
		footer = make_label(context);
		refreshable_view = createRefreshableView(context, attrs);
		// attrs are the widget's own: the inner view keeps its styling but not its id, visibility or padding
		refreshable_view.setId(View.NO_ID);
		refreshable_view.setVisibility(View.VISIBLE);
		refreshable_view.setPadding(0, 0, 0, 0);
		super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(refreshable_view, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		built = true;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	static TextView make_label(Context context) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		int p = (int) (10 * context.getResources().getDisplayMetrics().density);
		t.setPadding(p, p, p, p);
		t.setVisibility(View.GONE);
		return t;
	}

	public final T getRefreshableView() {
		return refreshable_view;
	}

	/**
	 * Only the two-callback listener can be set; the library also accepts the one-callback
	 * OnRefreshListener.
	 */
	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** No loading label when pulled down. */
	public void setHeaderLoadingEmpty() {
		header_empty = true;
		header.setVisibility(View.GONE);
	}

	/** No loading label when pulled up. */
	public void setFooterLoadingEmpty() {
		footer_empty = true;
		footer.setVisibility(View.GONE);
	}

	/** Ends a refresh; harmless when none is running. */
	public void onRefreshComplete() {
		// The labels vanish at once; the library scrolls its header back with an animation.
		state = IDLE;
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}

	// starts a pull when a vertical drag leaves the inner view's top or end
	boolean start_pull(MotionEvent e) {
		if (state != IDLE) return false;
		float dy = e.getY() - down_y;
		// No ptrMode attribute is read here; the library uses that mode to choose which pulls are
		// allowed.
		if (dy > touch_slop && !refreshable_view.canScrollVertically(-1)) state = PULL_DOWN;
		else if (dy < -touch_slop && !refreshable_view.canScrollVertically(1)) state = PULL_UP;
		return state != IDLE;
	}

	// the loading label at the pulled end, unless that end's label is set empty
	void show_label(boolean down) {
		if (down ? header_empty : footer_empty) return;
		TextView t = down ? header : footer;
		// A plain text label, where the library shows a loading layout with an image and text.
		t.setText("正在载入...");
		t.setVisibility(View.VISIBLE);
	}

	// The pull is watched here rather than in onInterceptTouchEvent, so that an inner view that
	// disallows intercepting (a ScrollView still flinging) cannot hide it.
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down_y = e.getY();
			pulling = false;
			if (state != REFRESHING) state = IDLE;
			super.dispatchTouchEvent(e);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && start_pull(e)) {
				pulling = true;
				MotionEvent c = MotionEvent.obtain(e);
				c.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(c);
				c.recycle();
			}
			return pulling || super.dispatchTouchEvent(e);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) return super.dispatchTouchEvent(e);
			pulling = false;
			if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(e.getY() - down_y) >= pull_min) {
				boolean down = state == PULL_DOWN;
				show_label(down);
				state = REFRESHING;
				if (listener != null) {
					if (down) listener.onPullDownToRefresh(this);
					else listener.onPullUpToRefresh(this);
				}
			} else onRefreshComplete();
			return true;
		}
		return pulling || super.dispatchTouchEvent(e);
	}
}
