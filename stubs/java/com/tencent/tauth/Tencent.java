// Stand-in for com.tencent.tauth.Tencent (Tencent QQ open SDK). A sign-in service, not rebuilt: login
// answers as a signed-in user with a fixed stand-in identity (openid "qq_standin_openid") through
// onComplete on the main thread, and the session stays valid until logout.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	static final String STANDIN_OPENID = "qq_standin_openid";
	static final String STANDIN_TOKEN = "qq_standin_token";
	static final String STANDIN_EXPIRES = "7776000";

	QQToken token = new QQToken();

	/**
	 * appId is ignored; the SDK binds the instance to it.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	/**
	 * activity and scope are ignored and no sign-in screen opens, unlike the SDK's login.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		setAccessToken(STANDIN_TOKEN, STANDIN_EXPIRES);
		setOpenId(STANDIN_OPENID);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject o = new JSONObject();
				try {
					o.put("ret", 0);
					o.put("openid", STANDIN_OPENID);
					o.put("access_token", STANDIN_TOKEN);
					o.put("expires_in", STANDIN_EXPIRES);
				} catch (JSONException e) {
				}
				listener.onComplete(o);
			}
		});
		return 0;
	}

	public void logout(Context context) {
		token = new QQToken();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openid) {
		token.setOpenId(openid);
	}

	public QQToken getQQToken() {
		return token;
	}
}
