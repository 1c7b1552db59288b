package com.gallatro.egou;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatro.egou.activity.Login;
import com.gallatro.egou.activity.Main;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;
import com.gallatro.egou.common.User;
import com.rentenix.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared base of the job tests: a fresh replacement server and an empty user for each test, and
 * the waits and look-ups that driving the app's screens needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	public static final String MOBILE = "13800000000";
	public static final String PASSWORD = "123456";
	protected Server server;

	@Before
	public void fresh_server_and_user() {
		server = Server.start(8765);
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
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds; fails after 10 s. */
	public static void wait_for(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts an activity the way start_activity does: each extra as a String. */
	public static <T extends Activity> T launch(Class<T> cls, String... extras) {
		Intent intent = new Intent(MyApp.app, cls);
		Json json = Json.parse(extras);
		for (String key : json.key_names()) intent.putExtra(key, json.str(key));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that from has just asked to start. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", next != null);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Main keeps its tabs in a static list, which one process fills only once (its end exits). */
	public static void clear_tabs() throws Exception {
		tabs().clear();
	}

	private static List<?> tabs() throws Exception {
		Field f = Main.class.getDeclaredField("fragments");
		f.setAccessible(true);
		return (List<?>) f.get(null);
	}

	/** The view of Main's tab i (0 home, 1 products, 2 announced, 3 user). */
	public static View tab(int i) throws Exception {
		return ((android.support.v4.app.Fragment) tabs().get(i)).getView();
	}

	public static Main start_main() throws Exception {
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
		wait_for("login", User::isLogin);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		assertTrue("view to click", a.findViewById(id).performClick());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text of the visible views under view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}
}
