/*
 * Application-wide state and settings. onCreate makes the data folder, loads the user and the
 * default avatar bitmap, and records whether this is the first start. Screens read the static
 * user, avatar and isFirstCallApp. get_url and file_save_path tell BaseApp where requests and
 * files go, and startAM schedules MyService.
 */
package com.gallatro.egou.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.rentenix.BaseApp;
import com.rentenix.Str;
import com.gallatro.egou.BuildConfig;
import com.gallatro.egou.R;

/**
 * The Application. Requests go to the server base URL of the string resource server_url, which R
 * does not list, so it is looked up by name.
 */
public class MyApp extends BaseApp {
	/**
	 * Set in onCreate, which runs before any activity, so screens find it non-null.
	 */
	public static User user = null;
	public static Bitmap bitmap_user_avatar = null;
	public static boolean isFirstCallApp = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Pfile.create_dir();
		user = new User();
		User.into();
		bitmap_user_avatar = BitmapFactory.decodeResource(getResources(), R.drawable.user);
		// Only the first start after install reports its channel and device id with /index.
		isFirstCallApp = Str.isEmpty(getStoredValue("first_call_app"));
		// Read before this write, so the flag is true only on the first onCreate after install and
		// false from then on.
		setStoredValue("first_call_app", "1");
	}

	@Override
	public boolean debug_log() {
		return BuildConfig.DEBUG;
	}

	/**
	 * A relative path goes behind the server base URL; an absolute URL stays as it is.
	 */
	@Override
	public String get_url(String s) {
		if (s.startsWith("http://") || s.startsWith("https://"))
			return s;
		String base = getString(getResources().getIdentifier("server_url", "string", getPackageName()));
		// With base B, "/index" and "index" both give B + "/index"; a slash is added only when the
		// path lacks one.
		return base + (s.startsWith("/") ? "" : "/") + s;
	}

	public static String get_url_1(String path) {
		return server(path);
	}

	@Override
	public String file_save_path(String s) {
		return Pfile.DATA_PATH + s;
	}

	/**
	 * The app is built for no distribution channel, so the channel is always "".
	 */
	public static String getChannelID(Context context) {
		return "";
	}

	/**
	 * Starts MyService now and then every half hour.
	 */
	public void startAM() {
		PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, MyService.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the first run is due at
		// once.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				AlarmManager.INTERVAL_HALF_HOUR, pi);
	}
}
