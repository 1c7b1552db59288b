// Stand-in for com.umeng.socialize.sso.TencentWBSsoHandler (Umeng social SDK): an SSO handler that does nothing.
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
}
