/*
 * On any broadcast it receives, casts MyApp.app to MyApp and calls startAM, without checking the
 * action.
 */
package com.gallatro.egou.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		( (MyApp) MyApp.app ).startAM();
	}
}
