// Stand-in for com.umeng.socialize.sso.UMQQSsoHandler (Umeng social SDK): an SSO handler that does nothing.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {}

	public void setTitle(String title) {}

	public void setTargetUrl(String url) {}
}
