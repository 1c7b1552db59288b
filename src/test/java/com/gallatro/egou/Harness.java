/*
 * Base for the Robolectric tests. Before each test it starts the stub server on port 8765, wipes
 * the app's files and logs the user out; after it, it stops the server. The app answers from its
 * own threads, so every wait goes through idle() or wait_for(), which run the main looper in short
 * real-time slices. launch() and follow() build activities the way the app starts them. The other
 * helpers type, click, drag, and read toasts, dialogs and view texts.
 */
package com.gallatro.egou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.egou.activity.Login;
import com.gallatro.egou.activity.Main;
import com.gallatro.egou.common.BaseFragment;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;
import com.gallatro.egou.common.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared base of the tests: a fresh replacement server and an empty user for each test, and
 * the waits and look-ups that driving the app's screens needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * The seeded account that login() and the tests use.
	 */
	public static final String MOBILE = "13800000000";
	public static final String PASSWORD = "123456";
	protected Server server;

	@Before
	public void fresh_server_and_user() {
		// Started anew for each test, so purchases never carry over; a test that restarts it must
		// store the new one here for stop_server.
		server = Server.start(8765);
		// Wiped and then made again, so no file from an earlier test remains.
		Pfile.clear();
		Pfile.create_dir();
		MyApp.user.clear();
	}

	@After
	public void stop_server() {
		server.stop();
	}

	/** Runs the main looper for ms milliseconds while the app's worker threads answer. */
	public static void idle(long ms) {
		// Always runs at least one pass: each idles the main looper, then sleeps 20 ms so worker
		// threads can post replies. The idle after the loop runs whatever the last sleep let in.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds; fails after 20 s (room for a slow machine). */
	public static void wait_for(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so one that holds on the last pass
			// still passes.
			if (cond.getAsBoolean()) return;
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so the lambdas passed to the waits can call sleep.
			throw new RuntimeException(e);
		}
	}

	/** Starts an activity the way start_activity does: each extra as a String. */
	public static <T extends Activity> T launch(Class<T> cls, String... extras) {
		Intent intent = new Intent(MyApp.app, cls);
		// Each extra goes through Json.parse, and every key it yields becomes a String extra;
		// setup() then takes the activity through create, start and resume.
		Json json = Json.parse(extras);
		for (String key : json.key_names()) intent.putExtra(key, json.str(key));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that from asks to start (waiting while a reply it needs arrives). */
	public static Activity follow(Activity from) throws Exception {
		// peek leaves the intent queued; getNextStartedActivity then removes it, so each call
		// takes one start and a second follow on the same activity waits for the next.
		wait_for("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Main keeps its tabs in a static list, which one process fills only once (its end exits). */
	public static void clear_tabs() throws Exception {
		tabs().clear();
	}

	private static List<?> tabs() throws Exception {
		// The field is private and static, hence setAccessible and get(null).
		Field f = Main.class.getDeclaredField("fragments");
		f.setAccessible(true);
		return (List<?>) f.get(null);
	}

	/** The view of Main's tab i (0 home, 1 products, 2 announced, 3 user). */
	public static View tab(int i) throws Exception {
		return ((android.support.v4.app.Fragment) tabs().get(i)).getView();
	}

	/** Main's tab i itself. */
	public static BaseFragment tab_fragment(int i) throws Exception {
		return (BaseFragment) tabs().get(i);
	}

	public static Main start_main() throws Exception {
		// Emptied first so the new Main fills its tabs again instead of finding the previous
		// test's fragments.
		clear_tabs();
		Main main = launch(Main.class);
		idle(300);
		return main;
	}

	/** Logs the seeded user in through the Login screen. */
	public static void login() {
		Login login = launch(Login.class);
		type(login, R.id.et_mobile, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// Waits on the app's login state rather than the screen, since login completes only after
		// the server answers.
		wait_for("login", User::isLogin);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so tapping a view with none
		// fails the test.
		assertTrue("view to click", a.findViewById(id).performClick());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types text into field, taps button and gives the toast that follows at once. */
	public static String submit(Activity a, int field, String text, int button) {
		type(a, field, text);
		click(a, button);
		// The latest toast, which is an earlier one if the tap shows none.
		return toast();
	}

	/** The list inside a's pull-to-refresh list id. */
	public static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** A finger's drag over v: down from its top, or up from its bottom. */
	public static void pull(View v, boolean down) {
		long t = SystemClock.uptimeMillis();
		// Uses fixed y values in view pixels. A pull-down goes 10 → 128 → 246 → 364 → 482 → 600 in
		// five moves of 118, spaced 10 ms apart, and a pull-up runs the reverse.
		float x = v.getWidth() / 2f, y0 = down ? 10 : 600, y1 = down ? 600 : 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/** One press of the back key on d: its key-down, then its key-up. */
	public static void back(Dialog d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The views of the latest dialog. */
	public static View dialog_view() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps the latest dialog's button that shows label. */
	public static void tap_dialog(String label) {
		View v = find_text(dialog_view(), label);
		assertTrue("dialog button " + label, v != null);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** The first TextView under v that shows text. */
	public static TextView find_text(View v, String text) {
		// Depth-first, matching the whole text; the first hit in tree order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = find_text(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** Every text of the visible views under view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Skips INVISIBLE and GONE subtrees entirely, so hidden texts never count.
		if (view.getVisibility() != View.VISIBLE) return;
		// Each text ends with a newline, so a check such as "A\nB" means B is the next visible
		// text after A.
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}
}
