// Stand-in for com.umeng.socialize.weixin.media.CircleShareContent (Umeng social SDK, WeChat part): a share content, kept by nothing.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
