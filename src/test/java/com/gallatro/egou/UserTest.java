/*
 * Robolectric tests that drive the app's user screens against the Harness server: the user tab in
 * Main, choosing, turning and cropping a head photo, buy and win records, posting show orders, and
 * another user's centre. Each test logs in or stays logged out, launches an activity, clicks and
 * pulls, then waits with wait_for for the asynchronous answers and checks texts, visibilities and
 * toasts. Photo choice is faked by the nested Media provider, which media() registers under
 * MediaStore.AUTHORITY. Its static path answers the gallery's Uri query, and its static scanned
 * records the camera file. Started intents are read from the activity's shadow and answered with
 * receiveResult, and one kept intent can carry a later activity's result back to its caller.
 */
package com.gallatro.egou;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.egou.activity.BuyRecords;
import com.gallatro.egou.activity.CommodityShowList;
import com.gallatro.egou.activity.CommodityShowPost;
import com.gallatro.egou.activity.FilePhotoClip;
import com.gallatro.egou.activity.LotteryRecords;
import com.gallatro.egou.activity.Main;
import com.gallatro.egou.activity.UserCenter;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;
import com.gallatro.egou.common.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user tab and head photo, buy records, win records and show orders, another user's centre. */
public class UserTest extends Harness {
	// ---- the user tab and head photo ----
	@Test
	public void user_tab_shows_balance_and_score_and_a_pull_reloads_them() throws Exception {
		login();
		user_tab();
		View u = tab(3); // the user tab's own views (the home tab has a scroll view of the same id)
		assertEquals("抢币：200 积分：1500", tv(u, R.id.tv_balance) + " " + tv(u, R.id.tv_score));
		// Asserted null so the test stops if the buy is refused; after the pull the balance must
		// read 197, that is 200 less the 3 bought.
		assertNull(server.buy(MOBILE, server.current_period(2), 3));
		// A pull down (true; false is a pull up) reloads the tab, and wait_for polls because the
		// new balance arrives asynchronously.
		pull(u.findViewById(R.id.pull_refresh_scrollview), true);
		wait_for("new balance", () -> tv(u, R.id.tv_balance).equals("抢币：197"));
		// the server's session has ended: the next pull logs out and says why
		MyApp.http_get("/logout");
		pull(u.findViewById(R.id.pull_refresh_scrollview), true);
		wait_for("logged out", () -> !User.isLogin());
		assertEquals("请先登录！", toast());
		// A logout swaps the tab back to its login button and hides the info block.
		assertEquals(View.VISIBLE, u.findViewById(R.id.layout_user_login_btn).getVisibility());
		assertEquals(View.GONE, u.findViewById(R.id.layout_user_info).getVisibility());
	}

	@Test
	public void head_photo_from_the_gallery_is_turned_cropped_uploaded_and_shown() throws Exception {
		login();
		Main main = user_tab();
		// Kept so the wait below can tell when the upload has replaced the head picture.
		String old = MyApp.user.str("head_picture");
		click(main, R.id.img_userhead);
		// Entry 0 of the choice dialog is the gallery, entry 1 the camera (the next test checks
		// its intent action).
		item(0);
		Intent pick = shadowOf(main).getNextStartedActivity();
		// The gallery answer is a media Uri whose DATA row is a 300x200 file under Pfile.upload.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, gallery(photo(Pfile.upload + "g.jpg", 300, 200)));
		// peek, unlike get, leaves the crop intent queued for follow; go is kept so the crop's
		// result can be sent back to Main.
		Intent go = shadowOf(main).peekNextStartedActivity();
		FilePhotoClip clip = (FilePhotoClip) follow(main);
		click(clip, R.id.rotate_1);
		// Turning rewrites the file itself: 300x200 becomes 200x300.
		wait_for("turned", () -> size(Pfile.upload + "g.jpg").equals("200x300"));
		click(clip, R.id.btn_clip);
		assertTrue(clip.isFinishing());
		Intent back = shadowOf(clip).getResultIntent();
		// The returned path holds the cropped square, so the 200x300 photo comes back as 200x200.
		assertEquals("200x200", size(back.getStringExtra("photo")));
		// Handing the crop's result to Main is what starts the upload.
		shadowOf(main).receiveResult(go, Activity.RESULT_OK, back);
		wait_for("uploaded", () -> !MyApp.user.str("head_picture").equals(old));
		assertEquals("头像上传成功！", toast());
		// head_picture is now a URL; the image served there must also be 200x200.
		try (InputStream in = new URL(MyApp.user.str("head_picture")).openStream()) {
			Bitmap b = BitmapFactory.decodeStream(in);
			assertEquals("200x200", b.getWidth() + "x" + b.getHeight());
		}
	}

	@Test
	public void camera_photo_goes_to_the_crop_only_when_taken_and_the_crop_needs_a_photo() throws Exception {
		login();
		Main main = user_tab();
		// Registered before the camera starts, so the provider's call records the camera file in
		// Media.scanned.
		media();
		click(main, R.id.img_userhead);
		item(1);
		Intent cam = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// A cancelled capture must start nothing.
		shadowOf(main).receiveResult(cam, Activity.RESULT_CANCELED, null);
		assertNull("nothing taken, nothing cropped", shadowOf(main).getNextStartedActivity());
		// The photo is written at the recorded path, so the OK answer below finds a file there.
		photo(Media.scanned, 240, 320);
		// RESULT_OK with no data starts the crop with that same path.
		shadowOf(main).receiveResult(cam, Activity.RESULT_OK, null);
		Intent go = shadowOf(main).getNextStartedActivity();
		assertEquals(FilePhotoClip.class.getName(), go.getComponent().getClassName());
		assertEquals(Media.scanned, go.getStringExtra("photo"));
		click(main, R.id.img_userhead);
		item(0);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, gallery(null)); // no row: the Uri's path
		assertEquals("/external/images/media/7", shadowOf(main).getNextStartedActivity().getStringExtra("photo"));

		// Without a photo extra the crop screen finishes at once; a path to a missing file also
		// finishes it, with the conversion error.
		assertTrue(launch(FilePhotoClip.class).isFinishing());
		assertEquals("参数不正确", toast());
		assertTrue(launch(FilePhotoClip.class, "photo:" + Pfile.upload + "none.jpg").isFinishing());
		assertEquals("转换为图片格式时出错了", toast());
	}

	// ---- buy records ----
	@Test
	public void buy_records_list_a_purchase_under_its_tab_with_its_numbers() throws Exception {
		login();
		assertNull(server.buy(MOBILE, server.current_period(2), 3));
		BuyRecords b = launch(BuyRecords.class);
		ListView l = list(b, R.id.pull_refresh_list);
		// More than one row waits past the single placeholder row that an empty list shows (see
		// the logged-out test).
		wait_for("records", () -> count(l) > 1);
		// The starting tab's count, later compared with the open and drawn tabs together.
		int all = count(l);
		View row = row(l, 0);
		assertTrue(texts(row).startsWith("(第2期)小米手环8\n我参与的次数:\n3次\n"));
		assertTrue(texts(row).contains("剩余人次：\n12"));
		row.findViewById(R.id.tv_look_lucky_num).performClick();
		// The dialog's numbers arrive asynchronously; the wait is on the last of the three,
		// 10000006 plus two.
		wait_for("numbers", () -> texts(dialog_view()).contains("10000008"));
		assertEquals("(第2期)小米手环8\n参与 3 次，夺宝号码：\n10000006\n10000007\n10000008\n确定\n", texts(dialog_view()));
		// 进行中 lists the open periods, 已揭晓 the drawn ones, together all of them
		click(b, R.id.tab_2);
		int open = count(l);
		// Open rows carry the remaining-people label and drawn rows never do; that is how the two
		// tabs are told apart here.
		for (int i = 0; i < open; i++) assertTrue(texts(row(l, i)).contains("剩余人次："));
		click(b, R.id.tab_3);
		int drawn = count(l);
		for (int i = 0; i < drawn; i++) assertFalse(texts(row(l, i)).contains("剩余人次："));
		assertTrue(open > 0 && drawn > 0);
		assertEquals(all, open + drawn);
	}

	@Test
	public void buy_records_logged_out_show_the_refusal_and_no_rows() throws Exception {
		ListView l = list(launch(BuyRecords.class), R.id.pull_refresh_list);
		wait_for("refusal", () -> "请先登录！".equals(toast()));
		// Logged out, the list still holds one row: the empty placeholder.
		assertEquals(1, count(l));
		assertTrue(texts(row(l, 0)).contains("没有可显示的内容"));
	}

	// ---- win records and show orders ----
	@Test
	public void a_win_gets_a_show_order_that_the_product_lists() throws Exception {
		login();
		LotteryRecords w = launch(LotteryRecords.class);
		ListView l = list(w, R.id.pull_refresh_list);
		wait_for("wins", () -> count(l) == 2);
		View row = row(l, 1);
		assertTrue(texts(row).startsWith("(第1期)小米手环8\n幸运号码：10000006\n"));
		row.findViewById(R.id.btn_show_commodity).performClick();
		// go is kept both to return the post's result and to build a second post for the same win
		// below.
		Intent go = shadowOf(w).peekNextStartedActivity();
		CommodityShowPost p = (CommodityShowPost) follow(w);
		type(p, R.id.et_body, "手环收到了，很好用");
		choose_photo(p);
		click(p, R.id.action);
		wait_for("posted", p::isFinishing);
		assertEquals("晒单成功", toast());
		// Once the records screen gets the post's result, the wait expects that win's show button
		// to be gone.
		shadowOf(w).receiveResult(go, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		wait_for("button gone", () -> count(l) == 2 && row(l, 1).findViewById(R.id.btn_show_commodity).getVisibility() == View.GONE);

		// The show list opened with the product=2 query must now hold the new post first.
		ListView sl = list(launch(CommodityShowList.class, "title:商品详情", "show_showbill:/show_showbill?product=2"), R.id.pull_refresh_list);
		wait_for("show order", () -> count(sl) > 0);
		assertTrue(texts(row(sl, 0)).contains("手环收到了，很好用"));

		// a second post for the same win: the server's refusal is shown and the screen stays
		CommodityShowPost again = (CommodityShowPost) Robolectric.buildActivity(CommodityShowPost.class, go).setup().get();
		type(again, R.id.et_body, "再晒一次");
		choose_photo(again);
		click(again, R.id.action);
		wait_for("refusal", () -> "该期已经晒过单了！".equals(toast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void show_order_needs_text_and_a_photo_that_the_camera_gives_or_was_removed() throws Exception {
		login();
		media();
		CommodityShowPost p = launch(CommodityShowPost.class, "create_showbill:/create_showbill?id=1");
		// Spaces alone count as no text: this gives the same toast as an empty body.
		type(p, R.id.et_body, "   ");
		click(p, R.id.action);
		assertEquals("亲！随便说点什么吧！", toast());
		type(p, R.id.et_body, "好");
		click(p, R.id.action);
		// With text but no photo, the photo check refuses next.
		assertEquals("请选择或者拍摄一张奖品图片！", toast());
		click(p, R.id.btn_select_photo);
		item(1);
		Intent cam = shadowOf(p).getNextStartedActivity();
		photo(Media.scanned, 120, 160);
		shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
		// A chosen photo shows the image block and hides the select button.
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_image).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.btn_select_photo).getVisibility());
		// the photo removed: choosing again, and nothing is posted without one
		click(p, R.id.btn_close);
		assertEquals(View.VISIBLE, p.findViewById(R.id.btn_select_photo).getVisibility());
		// Without the reset, toast() could still return the earlier identical message, and the
		// check would pass with no new toast.
		ShadowToast.reset();
		click(p, R.id.action);
		assertEquals("请选择或者拍摄一张奖品图片！", toast());
	}

	// ---- another user's centre ----
	@Test
	public void another_users_centre_shows_buys_wins_and_show_orders() throws Exception {
		// No login here: another user's centre opens without one.
		UserCenter c = launch(UserCenter.class, "uid:3");
		wait_for("centre", () -> (text(c, R.id.tv_username) + " " + text(c, R.id.tab_tv_1) + " " + text(c, R.id.tab_tv_2)
				+ " " + text(c, R.id.tab_tv_3)).equals("150****0002 抢单记录 (8) 中奖记录 (3) 晒单记录 (1)"));
		assertEquals(View.VISIBLE, c.findViewById(R.id.layout_buy).getVisibility());
		click(c, R.id.tab_2);
		assertEquals(View.GONE, c.findViewById(R.id.layout_buy).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.layout_lottery).getVisibility());
		assertEquals(3, count(list(c, R.id.list_lottery)));
		click(c, R.id.tab_3);
		idle(100);
		ListView shows = list(c, R.id.list_show);
		assertTrue(texts(row(shows, 0)).contains("充电宝收到了，做工不错，充电很快。"));
		// no more show orders: a pull-up says so
		pull(c.findViewById(R.id.list_show), false);
		idle(200);
		assertEquals("没有更多记录了", toast());
		// the buys come five a page; a pull-up adds the rest
		click(c, R.id.tab_1);
		idle(100);
		ListView buys = list(c, R.id.list_buy);
		assertEquals(5, count(buys));
		// Selecting the last row moves the list to its end; start_pull in PullToRefreshBase starts
		// a pull up only when the inner view can scroll no further down.
		buys.setSelection(4);
		idle(100);
		pull(c.findViewById(R.id.list_buy), false);
		// Page one held 5 of the 8 buys, so the second page adds the last 3.
		wait_for("page 2", () -> count(buys) == 8);
	}

	@Test
	public void a_centre_buy_that_fills_its_period_counts_down_then_shows_the_draw() throws Exception {
		server.open_secs = 4;
		int pid = server.current_period(7);
		// The buyer's mobile matches the masked name 150****0002 that uid:3 shows.
		assertNull(server.buy("15000000002", pid, 12));
		UserCenter c = launch(UserCenter.class, "uid:3");
		ListView buys = list(c, R.id.list_buy);
		wait_for("buys", () -> count(buys) == 5);
		pull(c.findViewById(R.id.list_buy), true); // a reload restarts the countdown, one step a second
		idle(300);
		String left = tv(row(buys, 0), R.id.tv_publish_time_2);
		// The label is read as two Chinese characters, a space, then 00:0 and one digit; the 300
		// ms idle lets it read 02, 03 or 04.
		assertTrue(left, left.matches("剩余 00:0[234]"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// charAt(7) is the seconds digit; for example '3' - '1' gives 2, so one idled second must
		// turn 00:03 into 00:02.
		assertEquals("剩余 00:0" + (left.charAt(7) - '1'), tv(row(buys, 0), R.id.tv_publish_time_2));
		// idleFor advances only the main looper's simulated clock, so the real sleep is what lets
		// wall-clock time pass before the draw is awaited.
		sleep(4000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		wait_for("drawn", () -> count(buys) == 5 && row(buys, 0).findViewById(R.id.layout_lottery_users).getVisibility() == View.VISIBLE);
		assertEquals(server.luck_num(pid), tv(row(buys, 0), R.id.tv_luck_num));
	}

	// ---- helpers ----
	private Main user_tab() throws Exception {
		// Waits until the header progress bar leaves VISIBLE, which the wait's label ties to the
		// first /user_info answer.
		Main main = start_main();
		click(main, R.id.btn_menubar_user);
		View bar = tab(3).findViewById(R.id.pro_header);
		wait_for("the first /user_info", () -> bar.getVisibility() != View.VISIBLE);
		return main;
	}

	private static String tv(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String photo(String path, int w, int h) {
		// Saves a blank w by h bitmap and returns image_save's result, which the tests then use as
		// the photo's path.
		return Pfile.image_save(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), path);
	}

	private static String size(String path) {
		// Only the bounds are decoded, so the size comes out without loading pixels, for example
		// "200x300".
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outWidth + "x" + o.outHeight;
	}

	private static void media() {
		// The real media-store authority lets the app's queries and calls reach the fake.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** The gallery's answer: a media-store Uri whose DATA column holds the path. */
	private static Intent gallery(String path) {
		media();
		// A null path gives an empty cursor, so the app falls back to the Uri's own path (see the
		// camera test).
		Media.path = path;
		return new Intent().setData(Uri.parse("content://media/external/images/media/7"));
	}

	private static void choose_photo(CommodityShowPost p) {
		click(p, R.id.btn_select_photo);
		item(0);
		// Picks the gallery entry and answers with a 160x120 photo under Pfile.upload.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, gallery(photo(Pfile.upload + "p.jpg", 160, 120)));
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_image).getVisibility());
	}

	/**
	 * Clicks child i of the latest dialog's layout_items, then idles 50 ms so the click's effects
	 * run before the caller checks them.
	 */
	private static void item(int i) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items)).getChildAt(i).performClick();
		idle(50);
	}

	private static int count(ListView l) {
		// A list with no adapter yet counts as zero rows, so waits on count can start before the
		// first load.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private static View row(ListView l, int i) {
		// Builds a fresh row from the adapter each time with no recycled view, so the row reflects
		// the adapter's data at the call.
		return l.getAdapter().getView(i, null, l);
	}

	/** The media store: a picked Uri's DATA column is its path; starting the camera (target < 30) scans its file. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the tests can set and read them without holding the instance that Robolectric
		 * creates.
		 */
		static String path, scanned;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			// With a null path the cursor has the DATA column but no row.
			if (path != null) c.addRow(new Object[]{path});
			return c;
		}
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Every method name is answered alike: arg is recorded, and the bundle holds a fixed
			// media Uri under EXTRA_STREAM.
			scanned = arg;
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return b;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
}
