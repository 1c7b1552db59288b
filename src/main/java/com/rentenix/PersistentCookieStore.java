/*
 * Keeps live cookies in a BasicCookieStore and mirrors each added one into a private preferences
 * file as Json text, keyed by name, domain and path, so a cookie sent again overwrites its entry.
 * The constructor rebuilds the store from that file, and every CookieStore method is synchronized
 * on this instance.
 */
package com.rentenix;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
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
			// Any stored value is read as text; text that is not cookie JSON has no name, decodes
			// to null and is skipped.
			Cookie cookie = decode("" + e.getValue());
			if (cookie != null && !cookie.isExpired(now))
				store.addCookie(cookie);
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		store.addCookie(cookie);
		// A cookie that arrives expired replaces the stored copy and is skipped when loading.
		prefs.edit().putString(cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath(), encode(cookie))
				.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return store.getCookies();
	}

	/**
	 * The stored copies stay; expired ones are skipped when loading.
	 */
	@Override
	public synchronized boolean clearExpired(Date date) {
		return store.clearExpired(date);
	}

	@Override
	public synchronized void clear() {
		store.clear();
		// commit() writes synchronously, so the file is empty when this returns.
		prefs.edit().clear().commit();
	}

	private static String encode(Cookie cookie) {
		Json json = new Json();
		json.set("name", cookie.getName());
		json.set("value", cookie.getValue());
		json.set("domain", cookie.getDomain());
		json.set("path", cookie.getPath());
		// A session cookie is written without "expiry", comes back with no expiry date and is
		// therefore never dropped as expired on loading.
		if (cookie.getExpiryDate() != null)
			json.set("expiry", cookie.getExpiryDate().getTime());
		return json.toString();
	}

	private static Cookie decode(String text) {
		Json json = Json.parse(text);
		if (Str.isEmpty(json.str("name")))
			return null;
		// A missing value stays null rather than "", matching a cookie whose value was null when
		// encoded.
		BasicClientCookie cookie = new BasicClientCookie(json.str("name"), json.has("value") ? json.str("value") : null);
		if (json.has("domain"))
			cookie.setDomain(json.str("domain"));
		if (json.has("path"))
			cookie.setPath(json.str("path"));
		if (json.has("expiry"))
			cookie.setExpiryDate(new Date(json.optLong("expiry")));
		return cookie;
	}
}
