/*
 * Holds the app's storage paths and displays images in ImageViews. The paths are an "egou" folder
 * on external storage with Cache and Upload subfolders. The image_show overloads chain together.
 * The String overload sends a remote URL to a cached copy or a background download, and sends a
 * local path through decoding into the Bitmap overload. The Bitmap overload posts to the UI
 * handler, fits the image to the view's measured size and rounds it for RoundImageView. The
 * placeholder overloads show a default bitmap first, then request the real image over it.
 */
package com.gallatro.egou.common;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import com.rentenix.BaseApp;
import com.rentenix.FileUtil;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.gallatro.egou.widget.RoundImageView;

import java.io.File;

public class Pfile extends FileUtil{
	/**
	 * DATA_PATH is computed once, when the class loads, and every other path is built from it. For
	 * example, file_map is DATA_PATH + "Upload/map.png".
	 */
	public static final String DATA_PATH = Environment.getExternalStorageDirectory() + "/egou/";
	public static final String cache = DATA_PATH + "Cache/";
	public static final String upload = DATA_PATH + "Upload/";
	public static final String file_map = upload + "map.png";

	public static String path_upload(){
		return upload;
	}
	public static String path_cache(){
		return cache;
	}
	/**
	 * mkdirs also creates missing parents, and calling it when the folders already exist has no
	 * effect.
	 */
	public static void create_dir() {
        File file = new File(cache);
		file.mkdirs();
		file = new File(upload);
		file.mkdirs();
	}
	/**
	 * Hands the whole data root to del_files, which covers both Cache and Upload.
	 */
	public static void clear() {
		del_files(DATA_PATH);
	}

	/**
	 * The work is posted to BaseApp.ui_handler, so background threads may call this, as the
	 * download branch below does. A null view or bitmap leaves the view unchanged.
	 */
	public static void image_show(ImageView image, Bitmap bitmap) {
		if(image == null || bitmap == null)
			return;

		BaseApp.ui_handler.post(new Prunnable(image, bitmap) {
			public void run() {
				ImageView image = (ImageView)params[0];
				Bitmap bitmap = (Bitmap)params[1];

				int max_width = image.getMeasuredWidth();
				int max_height = image.getMeasuredHeight();
				// Resizing happens only once the view has been laid out, meaning both measured
				// sizes are above 0. Before that, the bitmap is shown at its own size.
				if (max_width > 0 && max_height > 0)
					bitmap = image_resize(bitmap, max_width, max_height);

				image.setImageDrawable(null);
				// Rounding only happens for a RoundImageView with a positive roundRadius. It runs
				// after resizing, so the radius applies to the displayed size.
				if(image instanceof RoundImageView){
					RoundImageView civ = (RoundImageView)image;
					if(civ.roundRadius > 0)
						bitmap = image_bitmap_round(bitmap, civ.roundRadius);
				}
				image.setImageBitmap(bitmap);
			}
		});
	}
	/**
	 * Unlike the Bitmap overload, this runs directly on the caller's thread. It fits the image by
	 * width only, and ignores resource ids below 1.
	 */
	public static void image_show(ImageView image, int resource) {
		if (image == null || resource < 1)
			return;

		int max_width = image.getMeasuredWidth();
		Bitmap bitmap = image_bitmap(resource);

		if (max_width > 0)
			bitmap = image_resize(bitmap, max_width);
		image.setImageDrawable(null);

		MyApp.log("image_show_go");

		if(image instanceof RoundImageView){
			RoundImageView civ = (RoundImageView)image;
			MyApp.log("roundRadius:" + civ.roundRadius);
			if(civ.roundRadius > 0)
				bitmap = image_bitmap_round(bitmap, civ.roundRadius);
		}

		MyApp.log("image_show_OK");
		image.setImageBitmap(bitmap);
	}
	public static void image_show(ImageView image, String file_path) {
		if (image == null || Str.isEmpty(file_path))
			return;

		// Remote paths are first expanded with MyApp.get_url_1. If cache_path_get returns a local
		// file, this method calls itself with it and takes the local branch.
		if (!is_local(file_path)) {// 远程文件url
			String url = MyApp.get_url_1(file_path);
			String local_file = cache_path_get(url);
			if (!Str.isEmpty(local_file))
				image_show(image, local_file);
			else// 缓存不存在
			new Pthread(image, url) {//取图片
				public void run() {
					super.run();
					image_show((ImageView)params[0], download((String)params[1]));
				}
			};
		} else {// 本地文件
			// A file that fails to decode gives a null bitmap, which the Bitmap overload ignores.
			Bitmap bitmap = image_bitmap(file_path);
			if(bitmap != null)
				BaseApp.log("image_show", "bitmap width" + bitmap.getWidth());
			image_show(image, bitmap);
		}
	}

	/**
	 * The default icon is posted first, so it stays visible until the head image, possibly
	 * downloaded, replaces it.
	 */
	public static void image_show(ImageView image, Bitmap defalut_ico, String head){
		if(image != null){
			//defalut_ico
			image_show(image, defalut_ico);

			//head
			image_show(image, head);
		}
	}

	/**
	 * Same two steps, using the app-wide MyApp.bitmap_user_avatar as the placeholder.
	 */
	public static void image_show_user_head(ImageView image, String head) {
		if(image != null){
			//default
			image_show(image, MyApp.bitmap_user_avatar);

			//head
			image_show(image, head);
		}
	}

	/**
	 * Runs the same placeholder-then-head sequence, but inside a Pthread.
	 */
	public static void image_show_user_head_thread(ImageView image, String head) {
		if(image != null){
			new Pthread(image, head) {
				public void run() {
					ImageView image = (ImageView)params[0];

					//default
					image_show(image, MyApp.bitmap_user_avatar);

					//head
					image_show(image, "" + params[1]);
				}
			};
		}
	}
}
