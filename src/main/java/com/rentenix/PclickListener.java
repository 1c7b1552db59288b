/*
 * Stores the clicked view in view before calling onclick(), so the subclass can read both it and
 * the constructor's params; view keeps the last clicked view afterwards.
 */
package com.rentenix;

import android.view.View;

/**
 * A click listener that carries its arguments in params; view is the clicked view while
 * onclick() runs. Subclasses are anonymous and call the enclosing class's members by simple name,
 * so nothing else is declared here.
 */
public abstract class PclickListener implements View.OnClickListener {
	public Object[] params;
	public View view;

	public PclickListener(Object... params) {
		this.params = params;
	}

	@Override
	public void onClick(View v) {
		view = v;
		onclick();
	}

	public abstract void onclick();
}
