// Stand-in for com.umeng.socialize.bean.SocializeEntity (Umeng social SDK): only passed to callbacks.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
