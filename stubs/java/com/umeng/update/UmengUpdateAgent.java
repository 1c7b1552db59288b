// Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update SDK): checks nothing, changes nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {}
}
