// Stand-in for com.umeng.socialize.sso.UMSsoHandler (Umeng social SDK): the SSO handlers' base; the
// sign-in stand-in answers directly, so registering and result forwarding do nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	public void addToSocialSDK() {}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
