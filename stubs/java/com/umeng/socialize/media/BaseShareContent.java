// Stand-in for com.umeng.socialize.media.BaseShareContent (Umeng social SDK): the share contents' common base;
// the share stand-in sends nothing, so the contents are not kept.
package com.umeng.socialize.media;

public abstract class BaseShareContent {
	public void setShareContent(String text) {}
	public void setTitle(String title) {}
	public void setTargetUrl(String url) {}
	public void setShareImage(UMImage image) {}
}
