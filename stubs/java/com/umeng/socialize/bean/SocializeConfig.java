// Stand-in for com.umeng.socialize.bean.SocializeConfig (Umeng social SDK): holds nothing; the sign-in
// stand-in answers directly, so no SSO result ever comes back through onActivityResult.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	public void setSsoHandler(UMSsoHandler handler) {}

	public UMSsoHandler getSsoHandler(int requestCode) {
		// Always null, unlike the SDK, which returns the handler registered for this request code.
		return null;
	}
}
