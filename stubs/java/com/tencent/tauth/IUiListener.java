// Stand-in for com.tencent.tauth.IUiListener (Tencent QQ open SDK): the callback the app implements.
package com.tencent.tauth;

public interface IUiListener {
	public void onComplete(Object response);
	public void onError(UiError e);
	public void onCancel();
}
