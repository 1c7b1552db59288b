// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng social SDK): the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("weixin"), WEIXIN_CIRCLE("weixin_circle"), QQ("qq"), QZONE("qzone"), SINA("sina");

	private final String keyword;

	SHARE_MEDIA(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public String toString() {
		return keyword;
	}
}
