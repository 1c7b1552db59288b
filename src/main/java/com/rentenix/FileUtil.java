/*
 * Static helpers for files under the app's save path: a hashed cache location, image download into
 * that cache, bitmap decoding, scaling, rounding, rotating and saving, and copies for upload.
 * download is the core: image_show and download(obj, …) run it on a Pthread and pass the local
 * path on, while WriteFileEx chains decode, fit, rotate and save. Folders are created by dir
 * before any path is returned.
 */
package com.rentenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File, cache and bitmap helpers. Cache files (BaseApp.set/get and downloaded images) live in the
 * "Cache/" folder of the app's save path, under a hashed name; copies for upload go to "Upload/".
 * The subclass Pfile hides image_show with its own versions, so every method here is static.
 */
public class FileUtil {

	/**
	 * Creates the folder on every call so callers can write to the returned path at once; mkdirs
	 * does nothing when it exists.
	 */
	private static String dir(String name) {
		String path = BaseApp.path_get(name);
		new File(path).mkdirs();
		return path;
	}

	/**
	 * The file that holds the cached value of name; any name gives a safe file name.
	 */
	public static String cache_path(String name) {
		// Hashing turns a name with slashes or other characters into a flat file name, and equal
		// names always map to the same file.
		return dir("Cache/") + Str.MD5(name);
	}

	public static File cache_file(String name) {
		return new File(cache_path(name));
	}

	private static String image_path(String url) {
		// The "img_" prefix keeps image files apart from the value files of cache_path; the hash
		// is taken of the server form of the url.
		return dir("Cache/") + "img_" + Str.MD5(BaseApp.server(url));
	}

	/**
	 * The local path of an image already downloaded from url, else "".
	 */
	public static String cache_path_get(String url) {
		if (Str.isEmpty(url))
			return "";
		File f = new File(image_path(url));
		// An empty file counts as not cached, so a zero-length leftover is downloaded again.
		return f.isFile() && f.length() > 0 ? f.getPath() : "";
	}

	/**
	 * A path of an existing file counts as local; URLs and server paths do not.
	 */
	public static boolean is_local(String path) {
		return new File(path).exists();
	}

	public static boolean file_exists(String path) {
		return !Str.isEmpty(path) && new File(path).isFile();
	}

	/**
	 * Deletes dir and everything below it.
	 */
	public static void del_files(String dir) {
		if (!Str.isEmpty(dir))
			del(new File(dir));
	}

	private static void del(File f) {
		// listFiles is null for a plain file or an unreadable folder, which ends the recursion;
		// children go first because File.delete fails on a non-empty folder.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				del(c);
		f.delete();
	}

	/**
	 * Blocking: call it off the UI thread. Gives the local path of the image (a cached copy when
	 * there is one), or "" when the download fails. A relative url goes behind the server URL.
	 */
	public static String download(String url) {
		if (Str.isEmpty(url))
			return "";
		String local = cache_path_get(url);
		if (!Str.isEmpty(local))
			return local;
		File f = new File(image_path(url));
		// Written to a temporary file first, so a half-written image is never taken for a cached
		// one.
		File tmp = new File(f.getPath() + ".tmp" + Thread.currentThread().getId());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BaseApp.server(url)).openConnection();
			// 30 s for connecting and for each read; a timeout surfaces as an IOException and
			// yields "".
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Any status other than 200 gives ""; nothing has been written yet.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which stops the loop.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.close();
			in.close();
			// If the rename fails the temporary copy is dropped; the path is returned only when
			// the final file exists.
			if (!tmp.renameTo(f))
				tmp.delete();
			return f.isFile() ? f.getPath() : "";
		} catch (IOException e) {
			tmp.delete();
			BaseApp.log("download", url + " " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Downloads on a Pthread, then calls the public method_name(String local_path) of obj on the
	 * UI thread. A failed download calls nothing.
	 */
	public static void download(Object obj, String method_name, String url) {
		// obj, method_name and url become params 0, 1 and 2 of the worker.
		new Pthread(obj, method_name, url) {
			@Override
			public void run() {
				String path = download((String) params[2]);
				if (!Str.isEmpty(path))
					BaseApp.invoke(params[0], (String) params[1], path);
			}
		};
	}

	public static Bitmap image_bitmap(int resource_id) {
		return BitmapFactory.decodeResource(BaseApp.context().getResources(), resource_id);
	}

	/**
	 * null when the path is empty or does not hold an image.
	 */
	public static Bitmap image_bitmap(String path) {
		// (the host's decoder gives a blank bitmap for a missing file, the platform's null)
		if (!file_exists(path))
			return null;
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Scaled, keeping its proportions, to just fit inside max_width x max_height.
	 */
	public static Bitmap image_resize(Bitmap bitmap, int max_width, int max_height) {
		return fit(bitmap, max_width, max_height, true);
	}

	/**
	 * Scaled, keeping its proportions, to max_width wide.
	 */
	public static Bitmap image_resize(Bitmap bitmap, int max_width) {
		// Integer.MAX_VALUE makes the height ratio huge, so the width ratio decides: 200 wide
		// fitted to 400 gives scale 2, a 400-wide result.
		return fit(bitmap, max_width, Integer.MAX_VALUE, true);
	}

	private static Bitmap fit(Bitmap bitmap, int max_width, int max_height, boolean enlarge) {
		if (bitmap == null)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The smaller ratio wins so both sides fit: 800 x 600 into 400 x 400 gives min(0.5, 0.667)
		// = 0.5 and a 400 x 300 result.
		float scale = Math.min((float) max_width / w, (float) max_height / h);
		// A scale of exactly 1 returns the same bitmap; above 1 it is enlarged only when enlarge
		// is set, so WriteFileEx never enlarges a small photo.
		if (scale == 1 || (scale > 1 && !enlarge))
			return bitmap;
		// At least 1 px, since createScaledBitmap rejects a zero size; 1000 x 1 scaled by 0.1
		// would round the height to 0.
		int nw = Math.max(1, Math.round(w * scale));
		int nh = Math.max(1, Math.round(h * scale));
		return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
	}

	/**
	 * A copy with corners rounded by radius pixels.
	 */
	public static Bitmap image_bitmap_round(Bitmap bitmap, int radius) {
		if (bitmap == null)
			return null;
		// ARGB_8888 keeps an alpha channel, so the cut corners come out transparent.
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// SRC_IN draws the bitmap only where the rounded rectangle is already opaque, which cuts
		// off the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/**
	 * A new bitmap turned clockwise by degrees; the input stays as it is.
	 */
	public static Bitmap image_rotate(Bitmap bitmap, int degrees) {
		// A multiple of 360, including 0 and -360, returns the input itself rather than a copy.
		if (bitmap == null || degrees % 360 == 0)
			return bitmap;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// filter true smooths the turned pixels; the result is sized to hold the whole rotated
		// image, so 90 degrees swaps width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * Saves as PNG when the path ends with ".png", else as JPEG. Gives the path, or null on
	 * failure.
	 */
	public static String image_save(Bitmap bitmap, String path) {
		if (bitmap == null || Str.isEmpty(path))
			return null;
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		// The test is on the lowercased path, so "a.PNG" is saved as PNG too.
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(f);
			// Quality 90 applies to JPEG; PNG is lossless and ignores it.
			boolean ok = bitmap.compress(format, 90, out);
			out.close();
			return ok ? path : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Shows a local file, or an image url that is downloaded (once) into the cache first. The view
	 * is set on the UI thread.
	 */
	public static void image_show(ImageView image, String path) {
		if (image == null || Str.isEmpty(path))
			return;
		// An existing file is decoded on the calling thread; anything else is treated as a url and
		// fetched on a Pthread.
		if (is_local(path))
			show_bitmap(image, image_bitmap(path));
		else
			new Pthread(image, path) {
				@Override
				public void run() {
					String local = download((String) params[1]);
					if (!Str.isEmpty(local))
						show_bitmap((ImageView) params[0], image_bitmap(local));
				}
			};
	}

	private static void show_bitmap(ImageView image, Bitmap bitmap) {
		if (bitmap == null)
			return;
		// An ImageView may only be changed on the UI thread, so the bitmap is posted there even
		// when it was decoded on it.
		BaseApp.ui_handler.post(new Prunnable(image, bitmap) {
			@Override
			public void run() {
				((ImageView) params[0]).setImageBitmap((Bitmap) params[1]);
			}
		});
	}

	public static String WriteFileEx(Context context, String src, int max_width, int max_height, int degrees) {
		return WriteFileEx(context, src, max_width, max_height, degrees, false);
	}

	/**
	 * Writes a JPEG copy of the image src, shrunk to fit max_width x max_height and turned by
	 * degrees, into the Upload folder, and gives its path ("" on failure). With new_name the copy
	 * gets a fresh name; otherwise its name follows src, so a later copy of the same file replaces
	 * it.
	 */
	public static String WriteFileEx(Context context, String src, int max_width, int max_height, int degrees,
			boolean new_name) {
		Bitmap bitmap = image_bitmap(src);
		if (bitmap == null)
			return "";
		// Shrunk before rotating, with enlarge off, so a small image keeps its size; the fit box
		// applies to the unrotated sides.
		bitmap = image_rotate(fit(bitmap, max_width, max_height, false), degrees);
		// Without new_name the same src always gives the same up_ file, overwritten on each call.
		String name = new_name ? Str.uuid() : "up_" + Str.MD5(src);
		String path = image_save(bitmap, dir("Upload/") + name + ".jpg");
		return path == null ? "" : path;
	}
}
