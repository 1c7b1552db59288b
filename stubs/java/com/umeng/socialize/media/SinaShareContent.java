// Stand-in for com.umeng.socialize.media.SinaShareContent (Umeng social SDK): a share content, kept by nothing.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
