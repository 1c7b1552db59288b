/*
 * Base Application that stores itself in the static app field during onCreate, so that static
 * helpers can reach a Context, the screen size, an inflater and the cookie store from anywhere.
 * Subclasses supply the server URL mapping, the file save path and the debug flag. The helpers
 * cover preferences, one reused toast, a text cache guarded by one lock per name, reflective
 * method calls posted to a handler, and HTTP requests. call() ties these together: it hands the
 * cached response for a URL to a callback, then fetches fresh content, stores it under the URL and
 * posts the parsed result. Every helper that reads app depends on onCreate having run first.
 */
package com.rentenix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class BaseApp extends Application {
	/**
	 * Assigned in onCreate; the static helpers dereference it, so calling them before the
	 * application is created throws NullPointerException.
	 */
	public static BaseApp app;
	public static boolean isProgramExit = false;
	public static int screen_width = 0;
	public static int screen_height = 0;
	/**
	 * Handler() binds to the looper of the thread that first initializes this class; invoke()
	 * posts every runnable there.
	 */
	public static Handler ui_handler = new Handler();
	/**
	 * One lock per name, created on demand by lock() and never removed.
	 */
	private static HashMap<String, Lock> locks = new HashMap<String, Lock>();
	private static LayoutInflater inflater = null;
	/**
	 * A single shared Toast, so a new message replaces the text of the one on screen instead of
	 * stacking a second toast.
	 */
	private static Toast toast = null;
	private static boolean insert_http_err = false;
	/**
	 * Shared client used only by PostFile, which synchronizes on it so uploads run one at a time.
	 */
	private static DefaultHttpClient httpClient = new DefaultHttpClient();
	public static PersistentCookieStore cookieStore = null;

	public static Context context() {
		return app.getApplicationContext();
	}

	public static String server(String s) {
		return app.get_url(s);
	}

	public static boolean debug() {
		return app.debug_log();
	}

	public static String path_get(String s) {
		return app.file_save_path(s);
	}

	public abstract boolean debug_log();

	public abstract String get_url(String s);

	public abstract String file_save_path(String s);

	@Override
	public void onCreate() {
		app = this;
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Pixel size of the default display at creation; user_agent() embeds these values.
		screen_width = display.getWidth();
		screen_height = display.getHeight();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Keeps an existing store if the static field is already set.
		if (cookieStore == null)
			cookieStore = new PersistentCookieStore(app);
	}

	public static String getStoredValue(String key) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context());
		return share.getString(key, "");
	}

	public static void setStoredValue(String key, String value) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context());
		SharedPreferences.Editor edit = share.edit();
		edit.putString(key, value);
		edit.commit();
	}

	public static void toast(String msg) {
		toast(msg, Toast.LENGTH_SHORT);
	}

	public static void toast(String msg, int duration) {
		toast(Gravity.CENTER, msg, duration);
	}

	public static void toast(int gravity, String msg, int duration) {
		// Empty messages are dropped; the toast is built on first use and afterwards reused
		// through setText.
		if (!Str.isEmpty(msg)) {
			if (toast == null)
				toast = Toast.makeText(context(), msg, duration);
			toast.setText(msg);
			toast.setDuration(duration);
			toast.setGravity(gravity, 0, 0);
			toast.show();
		}
	}

	public static void toast_err(String msg) {
		// With no message, a generic error text is chosen while the network is available and a
		// network-off text otherwise; the else pairs with the inner if.
		if (Str.isEmpty(msg))
			if (SysAction.networkAvailable(app))
				msg = "出现错误";
			else
				msg = "网络未打开";
		toast(msg, Toast.LENGTH_SHORT);
	}

	public static int color(int id) {
		return context().getResources().getColor(id);
	}

	public static int color(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}

	/**
	 * For example, at density 2.0, 10.3 dip is 20.6 px and the cast truncates it to 20.
	 */
	public static int dip2pix(float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				app.getResources().getDisplayMetrics());
	}

	public static View inflate(int resource) {
		return inflater.inflate(resource, null);
	}

	public static View inflate(int resource, ViewGroup vp) {
		// attachToRoot false lets the parent's layout params apply without adding the view to it.
		return inflater.inflate(resource, vp, false);
	}

	/**
	 * Stores the value as the entire content of a cache file named after data_name. The lock name
	 * "data_name" + "lock" is shared with get(), so reads and writes of one name never interleave.
	 * An empty value deletes the file and still returns true; false comes from an empty name or a
	 * failed write.
	 */
	public static boolean set(String data_name, String data_value) {
		if (!Str.isEmpty(data_name)) {
			Lock l = lock(data_name + "lock");
			l.lock();
			File f = new File(FileUtil.cache_path(data_name));
			if (Str.isEmpty(data_value)) {
				f.delete();
				l.unlock();
				return true;
			} else {
				try {
					FileWriter fw = new FileWriter(f);
					fw.write(data_value);
					fw.close();
					l.unlock();
					return true;
				} catch (IOException e) {
					l.unlock();
				}
			}
		}
		return false;
	}

	public static String get(String data_name) {
		if (Str.isEmpty(data_name))
			return "";
		else {
			// A missing file raises an IOException (FileNotFoundException), which yields "".
			Lock l = lock(data_name + "lock");
			l.lock();
			File file = FileUtil.cache_file(data_name);
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					// Joins lines with "\n" and drops the final line break, so a file holding
					// "a\nb\n" reads back as "a\nb".
					if (text.length() > 0)
						text.append("\n");
					text.append(line);
				}
				br.close();
				l.unlock();
				return text.toString();
			} catch (IOException e) {
				l.unlock();
				return "";
			}
		}
	}

	public static Json get_json(String data_name) {
		String content = get(data_name);
		return Json.parse(content);
	}

	/**
	 * Synchronized so that two threads asking for the same new name get the same lock instance.
	 */
	public synchronized static Lock lock(String lock_name) {
		Lock l = locks.get(lock_name);
		if (l == null) {
			l = new ReentrantLock();
			locks.put(lock_name, l);
		}
		return l;
	}

	public static void invoke(Prunnable runable) {
		ui_handler.post(runable);
	}

	public static void invoke(final Object obj, final String method_name, final Object... pms) {
		// The target, the method name and the argument array travel in the runnable's params, and
		// invoke_direct runs later on ui_handler's thread.
		invoke(new Prunnable(obj, method_name, pms) {
			@Override
			public void run() {
				invoke_direct(this.params[0], (String) this.params[1], (Object[]) this.params[2]);
			}
		});
	}

	public static Object invoke_direct(Object obj, String method_name, Object... params) {
		try {
			// Parameter types come from the arguments' runtime classes, with Integer, Long and
			// Boolean mapped to int, long and boolean. The target must therefore declare those
			// primitives, and every other parameter must match the argument's exact class, because
			// getMethod only finds public methods with exactly these types. A null argument, a
			// missing method or a throwing method is logged and gives null.
			Class[] param_classes = new Class[params.length];
			for (int i = 0; i < params.length; i++) {
				param_classes[i] = params[i].getClass();
				if (param_classes[i] == Integer.class)
					param_classes[i] = int.class;
				else if (param_classes[i] == Long.class)
					param_classes[i] = long.class;
				else if (param_classes[i] == Boolean.class)
					param_classes[i] = boolean.class;
			}
			Method method = obj.getClass().getMethod(method_name, param_classes);
			return method.invoke(obj, params);
		} catch (Exception e) {
			e.printStackTrace();
			log("invoke_direct", "call " + method_name + " failed!");
			return null;
		}
	}

	public static void call(final Object obj, final String method_name, final String url, final Json params) {
		// The callback receives the cached copy only when parsing the cached text yields a
		// non-null Json.
		Json json = Json.parse(get(url));
		if (json != null)
			invoke(obj, method_name, json);
		// Without a network only the cached copy is delivered; with one, the fetch below can
		// replace it.
		if (SysAction.networkAvailable(app)) {
			new Pthread(obj, method_name, url, params) {
				@Override
				public void run() {
					super.run();
					String url = (String) this.params[2];
					String json = BaseApp.http(url, (Json) this.params[3]);
					// A non-200 status gives null here and a network failure "", which leave the
					// cache and the callback untouched.
					if (!Str.isEmpty(json)) {
						BaseApp.set(url, json);
						BaseApp.invoke(this.params[0], (String) this.params[1], Json.parse(json));
					}
				}
			};
		}
	}

	public static void call(final Object obj, final String method_name, final String url, String... vals) {
		call(obj, method_name, url, Json.parse(vals));
	}

	public static void log(Json o) {
		log("app", "" + o);
	}

	public static void log(String str) {
		log("app", str);
	}

	public static void log(String flag, String str) {
		// Output appears only while the subclass's debug_log returns true.
		if (debug())
			Log.v(flag, "" + str);
	}

	public static String user_agent() {
		String ua = BaseApp.get("user_agent");
		// Generated once and saved through set(), so the random UUID stays the same across
		// launches while the cache file exists. The screen size is read at that moment, so it is
		// 0x0 if onCreate has not run.
		if (Str.isEmpty(ua)) {
			ua = "ANDROIDAPP,ACMESOFT," + UUID.randomUUID().toString() + "," + Build.VERSION.RELEASE + ","
					+ Build.VERSION.SDK_INT + "," + Build.MANUFACTURER + " " + Build.MODEL + "," + screen_width + "x"
					+ screen_height;
			BaseApp.set("user_agent", ua);
		}
		return ua;
	}

	/**
	 * Uploads a prepared multipart entity with the persistent cookies and always returns a
	 * non-null string. A non-200 status becomes a JSON text with i -10 and the status in s, for
	 * example {"i":-10,"s":"404"}, and any exception becomes i -11. The 60-second timeouts are
	 * written into the shared client's params, so they persist for later uploads.
	 */
	public static String PostFile(String urlhost, MultipartEntity postEty) {
		String url = server(urlhost);
		synchronized (httpClient) {
			String respone_text = "";
			try {
				// 解决Post的超时问题
				HttpParams httpParams = httpClient.getParams();

				// 连接超时
				HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
				// 请求超时
				HttpConnectionParams.setSoTimeout(httpParams, 60000);

				httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(url);
				/**
				 * 请求打包方式处理
				 **/
				httppost.setEntity(postEty);
				httpClient.setCookieStore(cookieStore);
				HttpResponse response = httpClient.execute(httppost);
				int iWebStatusCode = response.getStatusLine().getStatusCode();
				if (iWebStatusCode == HttpStatus.SC_OK) {
					respone_text = EntityUtils.toString(response.getEntity(), "UTF-8");
					log("http", respone_text);
				} else {
					respone_text = "{\"i\":-10,\"s\":\"" + iWebStatusCode + "\"}";
				}
			} catch (Exception e) {
				if (insert_http_err) {
					err_to_server(url, e.toString());
				}
				insert_http_err = false;
				respone_text = "{\"i\":-11,\"s\":\"网络错误\"}";
				BaseApp.log("exception4", e.toString());
				e.printStackTrace();
			}
			Log.v("http", "post_end");
			return respone_text;
		}
	}

	public static String http_get(String url) {
		return http_get(url, Json.parse("_method:get"));

	}

	public static String http_get(String url, Json param) {
		return http(url, Json.parse("_method:get"), 30000, false, true);
	}

	public static String http(String url) {
		return http(url, Json.parse(), 30000, false, true);
	}

	public static String http(String url, Json param) {
		return http(url, param, 30000, false, true);
	}

	public static String http(String url, String... vals) {
		return http(url, Json.parse(vals), 30000, false, true);
	}

	public static String http(String urlhost, Json param, boolean is_setcookie, boolean is_getcookie) {
		return http(urlhost, param, 30000, false, true);
	}

	public static void err_to_server(String url, String error) {
	}

	public static String err(String error) {
		if (Str.isEmpty(error)) {
			error = "出现错误";
		}
		return error;
	}

	public static void err_to_server(String error) {
		err_to_server("", error);
	}

	/**
	 * Builds a new client for each call and shuts it down in finally. A timeout of 0 keeps the
	 * default params; otherwise the value sets both the connect and the socket timeout. A _method
	 * value starting with "get" sends a GET; the other branch builds a multipart POST from the
	 * params.
	 */
	public static String http(String urlhost, Json param, int timeout_ms, boolean is_setcookie, boolean is_getcookie) {
		String url = server(urlhost);
		DefaultHttpClient httpClient = null;// 每次都建立新的

		if (timeout_ms == 0) {
			httpClient = new DefaultHttpClient();
		} else {
			HttpParams httpParameters = new BasicHttpParams();
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_ms);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout_ms);

			httpClient = new DefaultHttpClient(httpParameters);
		}

		HttpResponse response;
		HttpContext localContext = new BasicHttpContext();

		String result = "";
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, BaseApp.user_agent());
		try {
			HttpUriRequest request = null;
			if (param.str("_method").startsWith("get")) {
				request = new HttpGet(url);
			} else if (param.str("_method").startsWith("delete")) {

			} else {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Charset chars = Charset.forName("UTF-8");
				if (param != null) {
					// Skips _method and empty values. Keys starting with "files" are split on
					// newlines into parts named key plus an index, so files="a.jpg\nb.jpg" sends
					// files0 and files1; a line starting with "{" contributes its "id" value as
					// the path. "file_update#photo" sends part "photo", other "file" keys send
					// file parts, and the rest go as UTF-8 text. "files" is tested before "file"
					// because it also starts with "file".
					for (Iterator<?> ite = param.keys(); ite.hasNext();) {
						String key = (String) ite.next();
						if (!key.equals("_method")) {
							String val = param.str(key);
							if (val.length() > 0) {
								if (key.startsWith("files")) {
									String[] vals = val.split("\n");
									for (int i = 0; i < vals.length; i++) {
										if (vals[i].startsWith("{")) {
											Json json = Json.parse(vals[i]);
											entity.addPart(key + i, new FileBody(new File(json.str("id"))));
										} else {
											entity.addPart(key + i, new FileBody(new File(vals[i])));
										}
									}
								} else if (key.startsWith("file_update#")) {
									entity.addPart(key.replace("file_update#", ""), new FileBody(new File(val)));
								} else if (key.startsWith("file")) {
									entity.addPart(key, new FileBody(new File(val)));
								} else {
									entity.addPart(key, new StringBody(val, chars));
								}
								log("http " + key, val);
							}
						}
					}
				}
				request = new HttpPost(url);
				((HttpPost) request).setEntity(entity);
			}
			// is_getcookie attaches the persistent store so that its cookies go out with the
			// request; is_setcookie then copies the client's cookies back into it.
			if (is_getcookie)
				httpClient.setCookieStore(cookieStore);
			response = httpClient.execute(request, localContext);

			if (is_setcookie) {
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				for (Cookie cookie : cookies) {
					cookieStore.addCookie(cookie);
				}
			}

			int http_status = response.getStatusLine().getStatusCode();
			log("http", "http status - " + http_status);
			// A non-200 status gives null, while the catch blocks below give "", so callers can
			// tell the two apart.
			if (http_status == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				result = null;
			}
			log("http", result != null && result.length() > 0 ? result : "NOTHING");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "";
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			if (url.indexOf("?") > 0) {
				url = url.substring(0, url.indexOf("?"));
			}
			if (url.indexOf("/") > 0) {
				url = url.substring(url.lastIndexOf("/"));
			}
			if (insert_http_err) {
				err_to_server(url, e.toString());
			}
			insert_http_err = false;
			log("http", "exception");
			e.printStackTrace();
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}
}
