/*
 * Static helpers that read device state from system services: current connectivity and the
 * ANDROID_ID.
 */
package com.rentenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class SysAction {

	public static boolean networkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network; both that and a network
		// still connecting give false.
		return info != null && info.isConnected();
	}

	/**
	 * The system's ANDROID_ID.
	 */
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
