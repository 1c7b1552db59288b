// Stand-in for com.umeng.socialize.controller.listener.SocializeListeners (Umeng social SDK): the callbacks the app implements.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {
	public static interface SnsPostListener {
		public void onStart();
		public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	public static interface UMAuthListener {
		public void onStart(SHARE_MEDIA platform);
		public void onError(SocializeException e, SHARE_MEDIA platform);
		public void onComplete(Bundle value, SHARE_MEDIA platform);
		public void onCancel(SHARE_MEDIA platform);
	}

	public static interface UMDataListener {
		public void onStart();
		public void onComplete(int status, Map<String, Object> info);
	}

	public static interface SocializeClientListener {
		public void onStart();
		public void onComplete(int status, SocializeEntity entity);
	}
}
