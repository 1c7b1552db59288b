// Stand-in for com.umeng.socialize.weixin.controller.UMWXHandler (Umeng social SDK, WeChat part): a handler that does nothing.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {}

	public UMWXHandler setToCircle(boolean circle) {
		return this;
	}
}
