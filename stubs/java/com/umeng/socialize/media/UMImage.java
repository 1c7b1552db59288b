// Stand-in for com.umeng.socialize.media.UMImage (Umeng social SDK): a share image by URL, loaded by nothing.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, String url) {}
}
