/*
 * Posts a local notification whenever the service is started and the network is available. onStart
 * checks connectivity through SysAction and, if it is up, starts a retrieveNotification thread,
 * which calls addNotificaction with fixed values. addNotificaction builds the notification, puts
 * the message fields into a tap intent and posts it through NotificationManager.
 */
package com.gallatro.egou.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rentenix.JsonArray;
import com.rentenix.SysAction;

public class MyService extends Service{
	private JsonArray all_datas = null;
	private String key_name = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		MyApp.log("service", "created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// With no network, nothing is posted for this start. The posting runs on its own thread,
		// so onStart returns at once.
		if (SysAction.networkAvailable(this)) {
			new retrieveNotification().start();		
		}
	}
	
	/**
	 * _id is used both as the PendingIntent request code and as the notification id. Posting again
	 * with the same id replaces the shown notification instead of adding another. FLAG_ONE_SHOT
	 * lets the tap intent be sent only once.
	 */
	private void addNotificaction(int _id, int _type, int item_id, String data){
		MyApp.log("addNotificaction", "_id:" + _id + " | _type:" + _type + " | data:" + data);
		Notification notification = new Notification();

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		String title = "提示信息";
		String btn_open_txt = "点击查看";
		notification.tickerText = title;
		
		// The extras carry the title, body, type, item id, button text and notification id to the
		// activity that the PendingIntent opens.
		Intent intent = new Intent();
		intent.putExtra("is_notify", true);
		intent.putExtra("title", title);
		intent.putExtra("body", data);
		intent.putExtra("type", _type);
		intent.putExtra("item_id", item_id);
		intent.putExtra("btn_open_txt", btn_open_txt);
		intent.putExtra("notification_id", _id);
		
        PendingIntent pendingIntent = PendingIntent.getActivity(this, _id, intent, PendingIntent.FLAG_ONE_SHOT);

        notification.contentIntent = pendingIntent;
		
        // The builder's result replaces the Notification created above. setAutoCancel removes it
        // from the shade when it is tapped.
        notification = new Notification.Builder(this).setTicker(title).setContentTitle(title).setContentText(data).setContentIntent(pendingIntent).setAutoCancel(true).build();
        
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(_id, notification);

	}

	private class retrieveNotification extends Thread {
		public void run(){
			// Id 1, type 0 and item 0 are fixed, so every start re-posts the same notification
			// slot.
			addNotificaction(1, 0, 0, "新消息");

			super.run();
		}
	}
}
