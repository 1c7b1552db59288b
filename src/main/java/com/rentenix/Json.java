/*
 * Wraps JSONObject so reads fall back to "", -1, false or empty values instead of throwing or
 * giving null. Text enters through parse and copy_from, where deep rebuilds nested objects as
 * plain Json. json() and jarr() then return those stored instances, so edits to them reach the
 * parent. set is the one write path.
 */
package com.rentenix;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A JSONObject whose accessors never throw and never give null. Nested objects come back as plain
 * Json (never a subclass), because BaseApp.invoke_direct looks callbacks up by the exact runtime
 * class of their arguments.
 */
public class Json extends JSONObject {

	public Json() {
		super();
	}

	/**
	 * One argument starting with "{" is JSON text. Otherwise each argument is a "key:value" pair
	 * split at the first colon, so values may hold colons; "key:" gives "". Empty, null or invalid
	 * input gives an empty Json.
	 */
	public static Json parse(String... vals) {
		Json json = new Json();
		if (vals == null || vals.length == 0)
			return json;
		// The JSONObject constructor throws before copy_from is reached, so malformed text leaves
		// json empty rather than half filled.
		if (vals.length == 1 && vals[0] != null && vals[0].trim().startsWith("{")) {
			try {
				json.copy_from(new JSONObject(vals[0].trim()));
			} catch (JSONException e) {
			}
			return json;
		}
		for (String val : vals) {
			if (val == null)
				continue;
			int i = val.indexOf(':');
			// i > 0 skips text without a colon and text whose key would be empty, so ":x" adds
			// nothing, while "a:b:c" sets a to "b:c".
			if (i > 0)
				json.set(val.substring(0, i), val.substring(i + 1));
		}
		return json;
	}

	private void copy_from(JSONObject src) {
		ArrayList<String> keys = new ArrayList<String>();
		for (Iterator<?> it = src.keys(); it.hasNext();)
			keys.add((String) it.next());
		for (String key : keys)
			set(key, deep(src.opt(key)));
	}

	/**
	 * Nested objects and arrays parsed from text are turned into Json, so they come back live.
	 */
	private static Object deep(Object v) {
		// The exact-class test keeps a plain Json as the same instance; any other JSONObject, a
		// Json subclass included, is rebuilt as a plain Json, recursively.
		if (v instanceof JSONObject && v.getClass() != Json.class) {
			Json json = new Json();
			json.copy_from((JSONObject) v);
			return json;
		}
		if (v instanceof JSONArray) {
			JSONArray src = (JSONArray) v;
			JSONArray arr = new JSONArray();
			for (int i = 0; i < src.length(); i++)
				arr.put(deep(src.opt(i)));
			return arr;
		}
		return v;
	}

	/**
	 * "" when missing; numbers as text; a JSON null as "null".
	 */
	public String str(String key) {
		return optString(key);
	}

	/**
	 * def when missing or empty.
	 */
	public String str(String key, String def) {
		String s = str(key);
		return Str.isEmpty(s) ? def : s;
	}

	/**
	 * -1 when missing or not numeric, so a failed reply never passes num("code") == 0.
	 */
	public int num(String key) {
		// intValue truncates 3.9 to 3; trimmed text is tried as an int, then as a double, so "
		// 12.7 " gives 12 and "abc" gives -1.
		Object v = opt(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

	/**
	 * Boolean true or the text "true" (intent extras are strings).
	 */
	public boolean boo(String key) {
		Object v = opt(key);
		// The match is case-sensitive: "TRUE", 1 or "1" all give false.
		return Boolean.TRUE.equals(v) || "true".equals(v);
	}

	/**
	 * The nested object, also when it is stored as JSON text (as intent extras are); an empty
	 * Json when missing.
	 */
	public Json json(String key) {
		Object v = opt(key);
		// The text is parsed anew on each call, so edits to the result do not reach this object;
		// other text gives an empty Json.
		if (v instanceof String && ((String) v).trim().startsWith("{"))
			return parse((String) v);
		return to_json(v);
	}

	public Json json_ok(String key) {
		return json(key);
	}

	private static Json to_json(Object v) {
		// Only an exact Json comes back as itself; another JSONObject is copied, and null or any
		// non-object gives a new empty Json.
		if (v != null && v.getClass() == Json.class)
			return (Json) v;
		Json json = new Json();
		if (v instanceof JSONObject)
			json.copy_from((JSONObject) v);
		return json;
	}

	/**
	 * The objects of an array; empty when missing or not an array. Elements that are not objects
	 * give empty Json.
	 */
	public Json[] jarr(String key) {
		Object[] a = arr(key);
		Json[] r = new Json[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = to_json(a[i]);
		return r;
	}

	public String[] sarr(String key) {
		Object[] a = arr(key);
		String[] r = new String[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = "" + a[i];
		return r;
	}

	public Object[] arr(String key) {
		JSONArray a = optJSONArray(key);
		if (a == null)
			return new Object[0];
		Object[] r = new Object[a.length()];
		for (int i = 0; i < r.length; i++)
			r[i] = a.opt(i);
		return r;
	}

	/**
	 * A null value removes the key.
	 */
	public Json set(String key, Object value) {
		try {
			// A JSONException from put is swallowed and this stays unchanged, so a rejected key or
			// value is lost without notice.
			put(key, value);
		} catch (JSONException e) {
		}
		return this;
	}

	/**
	 * Puts every key of src into this. Keys are read first, so copying an object into itself is
	 * safe.
	 */
	public void copy(Json src) {
		// Values are shared, not cloned: a nested Json ends up in both objects, and keys found
		// only in this are kept.
		for (String key : src.key_names())
			set(key, src.opt(key));
	}

	public void clear() {
		for (String key : key_names())
			remove(key);
	}

	public String[] key_names() {
		ArrayList<String> keys = new ArrayList<String>();
		for (Iterator<?> it = keys(); it.hasNext();)
			keys.add((String) it.next());
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Every key goes out as a String extra.
	 */
	public void intent_export(Intent intent) {
		for (String key : key_names())
			intent.putExtra(key, str(key));
	}
}
