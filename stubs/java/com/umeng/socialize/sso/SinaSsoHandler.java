// Stand-in for com.umeng.socialize.sso.SinaSsoHandler (Umeng social SDK): an SSO handler that does nothing.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
