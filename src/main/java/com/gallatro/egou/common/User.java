/*
 * Wraps the signed-in user's JSON. The app-wide copy lives in MyApp.user and is stored under the
 * "user" key through MyApp.set/get. into reloads it from storage, set_user merges and saves a
 * server record, and logout wipes it together with the image caches.
 */
package com.gallatro.egou.common;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentenix.Json;
import com.rentenix.Pthread;
import com.rentenix.Str;

public class User extends Json{
	public static void into(){
		MyApp.user.copy(User.parse(MyApp.get("user")));
	}
	
	public String user_id(){
		return str("id");
	}
	
	public boolean is_user_null(){
		return num("uid") < 1;
	}
	
	public void save(String key){
		MyApp.set(key, toString());
	}
	
	/**
	 * A user counts as logged in only when MyApp.user exists and has a non-empty "id".
	 */
	public static boolean isLogin(){
		return MyApp.user == null || Str.isEmpty(MyApp.user.str("id")) ? false : true;
	}
	/**
	 * 设置用户信息
	 * @param jsonuser 用户信息
	 */
	public static void set_user(Json jsonuser) {
		// A record with only "user_id" gets it copied into "id" first. A record with neither is
		// ignored, and the current user stays as it was. The incoming record, not the merged
		// MyApp.user, is what gets saved.
		if(MyApp.user == null)
			into();
		if (Str.isEmpty(jsonuser.str("id"))) {
			if (Str.isEmpty(jsonuser.str("user_id"))) {
				return;
			}
			jsonuser.set("id", jsonuser.str("user_id"));
		}
		MyApp.user.copy(jsonuser);
		MyApp.set("user", jsonuser.toString());
	}

    /**
     * The "/logout" request is handed to a Pthread. The local state is cleared right away, without
     * waiting for that request.
     */
    public static void logout(){
        new Pthread(){
            public void run(){
                MyApp.http_get("/logout");
            }
        };

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();

        MyApp.user.clear();
		MyApp.set("user", null);
    }
}
