// Stand-in for com.umeng.socialize.sso.QZoneSsoHandler (Umeng social SDK): an SSO handler that does nothing.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
	public QZoneSsoHandler(Activity activity, String appId, String appKey) {}
}
