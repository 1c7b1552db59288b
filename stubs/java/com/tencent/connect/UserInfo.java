// Stand-in for com.tencent.connect.UserInfo (Tencent QQ open SDK): getUserInfo answers the stand-in
// user's nickname and head image URLs through onComplete on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		// No network request is made; the SDK fetches the profile from the QQ service.
		final String head = "http://127.0.0.1:8765/img/head_" + token.getOpenId() + ".png";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject o = new JSONObject();
				try {
					o.put("ret", 0);
					o.put("nickname", "qq_standin");
					o.put("figureurl", head);
					o.put("figureurl_qq_1", head);
					o.put("figureurl_qq_2", head);
				} catch (JSONException e) {
				}
				listener.onComplete(o);
			}
		});
	}
}
