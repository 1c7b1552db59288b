/*
 * Records each TextWatcher in its own list as it passes it on to EditText.
 * clearTextChangedListeners can then unregister exactly those watchers and empty the list. A
 * watcher added twice is stored twice.
 */
package com.rentenix.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * EditText that keeps the text watchers added to it, so that all of them can be dropped at once.
 */
public class PeditText extends EditText {
	// Filled lazily: the super constructor may add watchers before this class's fields are set.
	private ArrayList<TextWatcher> watchers;

	public PeditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		if (watchers == null) watchers = new ArrayList<TextWatcher>();
		watchers.add(watcher);
		super.addTextChangedListener(watcher);
	}

	/** Removes every watcher added through addTextChangedListener. */
	public void clearTextChangedListeners() {
		// Nothing has been added yet, so there is nothing to remove and no list to clear.
		if (watchers == null) return;
		for (TextWatcher w : watchers) super.removeTextChangedListener(w);
		watchers.clear();
	}
}
