// Stand-in for com.umeng.socialize.media.QZoneShareContent (Umeng social SDK): a share content, kept by nothing.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
