// Stand-in for com.umeng.socialize.media.QQShareContent (Umeng social SDK): a share content, kept by nothing.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
