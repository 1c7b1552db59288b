// Stand-in for com.umeng.socialize.controller.UMServiceFactory (Umeng social SDK): hands out the stand-in service.
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
