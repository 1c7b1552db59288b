// Stand-in for com.umeng.socialize.controller.UMSocialService (Umeng social SDK; an interface there).
// A sign-in and share service, not rebuilt: sign-in answers as a signed-in user with a fixed stand-in
// identity per platform, shares and deleteOauth answer status 200. Callbacks run on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	static final String HEAD_URL = "http://127.0.0.1:8765/img/head_%s.png";

	SocializeConfig config = new SocializeConfig();

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * The text is dropped, unlike the SDK, which keeps it as the content postShare sends.
	 */
	public void setShareContent(String text) {}

	public void setShareMedia(BaseShareContent media) {}

	// the stand-in identity: the same on every call for one platform
	static String uid(SHARE_MEDIA p) {
		return p == SHARE_MEDIA.WEIXIN || p == SHARE_MEDIA.WEIXIN_CIRCLE ? "weixin_standin_unionid" : p.toString() + "_standin_uid";
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Context is unused, and onError and onCancel never fire, whereas the SDK's sign-in can end in
	 * either.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		post(new Runnable() {
			public void run() {
				Bundle value = new Bundle();
				value.putString("uid", uid(platform));
				value.putString("access_token", platform + "_standin_token");
				value.putString("expires_in", "7776000");
				listener.onStart(platform);
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		post(new Runnable() {
			public void run() {
				String uid = uid(platform);
				String head = String.format(HEAD_URL, uid);
				Map<String, Object> info = new HashMap<String, Object>();
				if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
					info.put("openid", "weixin_standin_openid");
					info.put("unionid", uid);
					info.put("nickname", "weixin_standin");
					info.put("headimgurl", head);
				} else {
					info.put("uid", uid);
					info.put("screen_name", platform + "_standin");
					info.put("profile_image_url", head);
				}
				listener.onStart();
				listener.onComplete(200, info);
			}
		});
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				listener.onComplete(platform, 200, new SocializeEntity());
			}
		});
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				listener.onComplete(200, new SocializeEntity());
			}
		});
	}
}
