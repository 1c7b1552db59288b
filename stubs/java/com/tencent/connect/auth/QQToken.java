// Stand-in for com.tencent.connect.auth.QQToken (Tencent QQ open SDK): the session a Tencent holds.
package com.tencent.connect.auth;

public class QQToken {
	String access_token, open_id;

	public void setAccessToken(String token, String expiresIn) {
		// expiresIn is ignored; the SDK's sessions expire.
		access_token = token;
	}

	public void setOpenId(String openid) {
		open_id = openid;
	}

	public String getOpenId() {
		return open_id;
	}

	public boolean isSessionValid() {
		return access_token != null && open_id != null;
	}
}
