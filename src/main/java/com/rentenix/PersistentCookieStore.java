package com.rentenix;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An Apache CookieStore whose cookies are also kept in the app's preferences (one entry per
 * cookie, as JSON), so a login session survives a restart. Expired cookies are not loaded.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String PREFS_NAME = "CookiePrefsFile";
	private final BasicCookieStore store = new BasicCookieStore();
	private final SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Date now = new Date();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			Cookie cookie = decode("" + e.getValue());
			if (cookie != null && !cookie.isExpired(now))
				store.addCookie(cookie);
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		store.addCookie(cookie);
		String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
		SharedPreferences.Editor edit = prefs.edit();
		// BasicCookieStore drops a cookie that arrives already expired; the stored copy goes too.
		if (cookie.isExpired(new Date()))
			edit.remove(key);
		else
			edit.putString(key, encode(cookie));
		edit.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return store.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = store.clearExpired(date);
		if (removed)
			save_all();
		return removed;
	}

	@Override
	public synchronized void clear() {
		store.clear();
		prefs.edit().clear().commit();
	}

	private void save_all() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		for (Cookie cookie : store.getCookies())
			edit.putString(cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath(), encode(cookie));
		edit.commit();
	}

	private static String encode(Cookie cookie) {
		Json json = new Json();
		json.set("name", cookie.getName());
		json.set("value", cookie.getValue());
		json.set("domain", cookie.getDomain());
		json.set("path", cookie.getPath());
		json.set("version", cookie.getVersion());
		json.set("secure", cookie.isSecure());
		if (cookie.getExpiryDate() != null)
			json.set("expiry", cookie.getExpiryDate().getTime());
		if (cookie instanceof ClientCookie && ((ClientCookie) cookie).containsAttribute(ClientCookie.DOMAIN_ATTR))
			json.set("domain_attr", true);
		return json.toString();
	}

	private static Cookie decode(String text) {
		Json json = Json.parse(text);
		if (Str.isEmpty(json.str("name")))
			return null;
		BasicClientCookie cookie = new BasicClientCookie(json.str("name"), json.has("value") ? json.str("value") : null);
		if (json.has("domain"))
			cookie.setDomain(json.str("domain"));
		if (json.has("path"))
			cookie.setPath(json.str("path"));
		cookie.setVersion(json.num("version") < 0 ? 0 : json.num("version"));
		cookie.setSecure(json.boo("secure"));
		if (json.has("expiry"))
			cookie.setExpiryDate(new Date(json.optLong("expiry")));
		if (json.boo("domain_attr"))
			cookie.setAttribute(ClientCookie.DOMAIN_ATTR, json.str("domain"));
		return cookie;
	}
}
