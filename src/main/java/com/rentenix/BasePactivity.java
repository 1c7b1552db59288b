/*
 * Base activity with the shortcuts every screen uses. onCreate copies the launch extras into the
 * Json intent, onStart calls onstart, and the result and destroy callbacks forward to overridable
 * hooks. The view helpers look views up by id and tolerate missing ones. Click and text-change
 * wiring calls methods by name through BaseApp.invoke_direct, and the start_activity variants turn
 * a Json into intent extras.
 */
package com.rentenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Base of the activities. onCreate only prepares context, intent and the window; the subclass
 * calls its own create() after it. The view helpers behave as BaseFragment's do.
 */
public abstract class BasePactivity extends Activity {
	/**
	 * Set to this in onCreate, so helpers and inner classes have a Context without naming the
	 * outer class.
	 */
	protected Context context = null;
	/**
	 * Filled with the launch extras in onCreate; subclasses read it with str and boo, giving
	 * defaults for absent keys.
	 */
	protected final Json intent = new Json();
	/**
	 * Left null here; list screens assign their adapter to it.
	 */
	protected BaseListAdapter adaptor = null;
	/**
	 * Once set (usually inside onstart itself), later starts no longer call onstart.
	 */
	protected boolean onstart_no_call = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must come before setContentView, which subclasses reach through layout() inside create().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Extras are copied so create() can read them from intent.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// bundle.get keeps each extra's own type and Json.set receives it as is.
			for (String key : bundle.keySet())
				intent.set(key, bundle.get(key));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, the first included, until onstart_no_call is set.
		if (!onstart_no_call)
			onstart();
	}

	@Override
	protected void onDestroy() {
		// The hook runs before super.onDestroy, while the activity and its views still exist.
		ondestroy();
		super.onDestroy();
	}

	/**
	 * Every result reaches onresult; only RESULT_OK results go on to on_activity_result, so a back
	 * press (RESULT_CANCELED, no data) never reaches it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onresult sees every result, even a cancel with null data.
		onresult(requestCode, data);
		if (resultCode == RESULT_OK)
			on_activity_result(requestCode, data);
	}

	/**
	 * Called from onStart on each start until onstart_no_call is set; the screens load their
	 * server data here.
	 */
	public void onstart() {
	}

	public void ondestroy() {
	}

	public void onresult(int requestCode, Intent data) {
	}

	public void on_activity_result(int requestCode, Intent data) {
	}

	public void layout(int layout_resource_id) {
		setContentView(layout_resource_id);
	}

	/**
	 * Inflates layout_id into the ViewGroup with id parent_id (attached to it) and returns the
	 * inflated view itself.
	 */
	public View inflate(int layout_id, int parent_id) {
		ViewGroup parent = (ViewGroup) find(parent_id);
		// attachToRoot false makes inflate return the new view rather than the parent; it is then
		// added by hand as the parent's last child.
		View v = LayoutInflater.from(context).inflate(layout_id, parent, false);
		parent.addView(v);
		return v;
	}

	/**
	 * Only constructs the layout, so it may run off the UI thread.
	 */
	public LinearLayout createLayout(int width, int height, int orientation) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		layout.setOrientation(orientation);
		return layout;
	}

	/**
	 * findViewById gives null for an id not in the layout; the helpers below pass that null on,
	 * and show, hide, set_text and onclick then do nothing.
	 */
	public View find(int element_id) {
		return findViewById(element_id);
	}

	/**
	 * These casts throw ClassCastException when the id names another kind of view.
	 */
	public TextView text_view(int resource_id) {
		return (TextView) find(resource_id);
	}

	public ImageView image_view(int resource_id) {
		return (ImageView) find(resource_id);
	}

	public EditText edit_text(int resource_id) {
		return (EditText) find(resource_id);
	}

	public ListView list_view(int resource_id) {
		return (ListView) find(resource_id);
	}

	public LinearLayout linear_layout(int resource_id) {
		return (LinearLayout) find(resource_id);
	}

	public void show(View v) {
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public void show(int element_id) {
		show(find(element_id));
	}

	public void hide(View v) {
		// GONE frees the view's space in the layout, unlike INVISIBLE.
		if (v != null)
			v.setVisibility(View.GONE);
	}

	public void hide(int element_id) {
		hide(find(element_id));
	}

	public String get_text(int element_id) {
		return get_text(find(element_id));
	}

	/**
	 * Works for any view with a public getText(); gives "" for a null view, a missing method or any
	 * exception. Unlike BaseFragment's, the text is not trimmed: callers trim where they need to.
	 */
	public String get_text(View view) {
		if (view == null)
			return "";
		String s = "";
		try {
			Method method = view.getClass().getMethod("getText");
			// toString turns an Editable or other CharSequence into a plain String.
			s = method.invoke(view).toString();
		} catch (Exception e) {
		}
		return s;
	}

	public void set_text(int element_id, String text) {
		set_text(find(element_id), text);
	}

	/**
	 * Needs a public setText(CharSequence) on the view's class; any failure is swallowed.
	 */
	public void set_text(View v, String text) {
		if (v != null) {
			try {
				Method method = v.getClass().getMethod("setText", CharSequence.class);
				method.invoke(v, text);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Without focusable-in-touch-mode, requestFocus fails while the device is in touch mode.
	 */
	public void set_focus(int element_id) {
		EditText t = edit_text(element_id);
		if (t != null) {
			t.setFocusableInTouchMode(true);
			t.requestFocus();
		}
	}

	public void set_background(int element_id, int resource_id) {
		set_background(find(element_id), resource_id);
	}

	public void set_background(View view, int resource_id) {
		if (view != null) {
			BaseApp.invoke_direct(view, "setBackgroundResource", resource_id);
		}
	}

	public void hide_key() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only hides the keyboard when the input method is active and some view has focus.
		if (imm.isActive()) {
			View v = getWindow().getDecorView().findFocus();
			if (v != null)
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the keyboard for the focused view a moment later, once the window has taken focus.
	 */
	public void show_key_delayed() {
		BaseApp.ui_handler.postDelayed(new Prunnable() {
			@Override
			public void run() {
				// Read when the delay ends, so it is the view focused then, not when this was
				// called.
				View v = getCurrentFocus();
				if (v != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 300);
	}

	public void onclick(int element_id, View.OnClickListener listener) {
		View view = find(element_id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * On click, this activity's public method_name is called with exactly pms.
	 */
	public void onclick(int element_id, String method_name, Object... pms) {
		// this activity is the target, so method_name must be a public method of the concrete
		// screen class, as "pay" is in Pay.
		onclick(find(element_id), this, method_name, pms);
	}

	public void onclick(int element_id, Object obj, String method_name, Object... pms) {
		onclick(find(element_id), obj, method_name, pms);
	}

	/**
	 * method_name is resolved on obj only at click time (BaseApp.invoke_direct: public, exact
	 * parameter classes), so a wrong name shows up only then.
	 */
	public void onclick(View view, Object obj, String method_name, Object... pms) {
		if (view != null) {
			// obj, method_name and pms travel in the listener's params as items 0, 1 and 2; pms
			// stays one Object[] so its items become the call's arguments.
			view.setOnClickListener(new PclickListener(obj, method_name, pms) {
				@Override
				public void onclick() {
					BaseApp.invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
				}
			});
		}
	}

	public void onclick(int element_id, Class<?> activity) {
		onclick(find(element_id), activity, new Json());
	}

	public void onclick(int element_id, Class<?> activity, Json json) {
		onclick(find(element_id), activity, json);
	}

	public void onclick(View view, Class<?> activity, Json json) {
		if (view != null) {
			view.setOnClickListener(new PclickListener(activity, json) {
				@Override
				public void onclick() {
					start_activity((Class<?>) params[0], (Json) params[1]);
				}
			});
		}
	}

	public void onclick_for_result(int element_id, Class<?> activity, int request_code, Json data) {
		View view = find(element_id);
		if (view != null) {
			// request_code comes back to this activity's onresult and, on RESULT_OK, to
			// on_activity_result.
			view.setOnClickListener(new PclickListener(activity, request_code, data) {
				@Override
				public void onclick() {
					start_activity_for_result((Class<?>) params[0], (Integer) params[1], (Json) params[2]);
				}
			});
		}
	}

	/**
	 * Adds a TextWatcher (so PeditText.clearTextChangedListeners can drop it) that calls obj's
	 * method_name with exactly pms after each change. flag is passed false by every caller and
	 * changes nothing.
	 */
	public void on_text_changed(boolean flag, int element_id, Object obj, String method_name, Object... pms) {
		View v = find(element_id);
		// Only TextView and its subclasses, such as EditText, get the watcher; any other view is
		// skipped silently.
		if (v instanceof TextView) {
			((TextView) v).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Runs after every change, setText from code included, so a method that sets
					// this field's text calls itself again.
					BaseApp.invoke_direct(obj, method_name, pms);
				}
			});
		}
	}

	/**
	 * Every key of json goes out as a String extra; the activity finishes when is_finish is set.
	 */
	public void start_activity(Class<?> activity, Boolean is_finish, Json json) {
		// This local intent shadows the Json field of the same name.
		Intent intent = new Intent(context, activity);
		json.intent_export(intent);
		startActivity(intent);
		// is_finish is unboxed, so a null Boolean throws NullPointerException.
		if (is_finish)
			finish();
	}

	public void start_activity(Class<?> activity, Json json) {
		// A null json is replaced by an empty one.
		start_activity(activity, false, json == null ? Json.parse() : json);
	}

	public void start_activity(Class<?> activity, Boolean is_finish) {
		// Json.parse() with no arguments gives an empty Json, so no extras go out.
		start_activity(activity, is_finish, Json.parse());
	}

	public void start_activity_for_result(Class<?> activity, int request_code, Json data) {
		Intent intent = new Intent(context, activity);
		if (data != null) {
			data.intent_export(intent);
		}
		startActivityForResult(intent, request_code);
	}

	public void start_activity_set_result(Boolean is_finish, Json data) {
		// Always reports RESULT_OK; data keys travel as intent extras.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		if (data != null) {
			data.intent_export(intent);
		}
		setResult(Activity.RESULT_OK, intent);
		// is_finish is unboxed here too, so null throws.
		if (is_finish)
			finish();
	}

	public String err(String error) {
		return BaseApp.err(error);
	}

	public void log(String str) {
		BaseApp.log(str);
	}

	public void log(String flag, String str) {
		BaseApp.log(flag, str);
	}
}
