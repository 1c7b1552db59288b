package com.rentenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

public class SysAction {

	public static boolean networkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The system's ANDROID_ID; where there is none, a random id made once and kept in the app's
	 * preferences, so the id stays the same across launches.
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!Str.isEmpty(id))
			return id;
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		id = share.getString("device_id", "");
		if (Str.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			share.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
