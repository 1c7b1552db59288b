/*
 * Drives the product detail screen and the screens it opens: participants, the calculation, past
 * draws and show orders. It runs them against the stub server, with OTHER as a second account
 * whose buys fill periods. Tests change the server by buying or by setting open_secs, the
 * countdown before a draw, then open a screen through detail() or launch(). They wait for its rows
 * and page lists with pull() and pages(). The seeded data gives product 1's period six
 * participants, paged five at a time.
 */
package com.gallatro.egou;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gallatro.egou.activity.BillRecords;
import com.gallatro.egou.activity.CommodityDetail;
import com.gallatro.egou.activity.CommodityShowInfo;
import com.gallatro.egou.activity.CommodityShowList;
import com.gallatro.egou.activity.LotteryCalculations;
import com.gallatro.egou.activity.LotteryOlds;
import com.gallatro.egou.activity.UserCenter;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.IntSupplier;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product detail, participants, the calculation, past draws, show orders. */
public class DetailTest extends Harness {
	/**
	 * A second account whose purchases fill periods in place of the logged-in user.
	 */
	static final String OTHER = "13900000001";

	// ---- the product detail ----
	@Test
	public void detail_shows_progress_last_draw_its_numbers_and_participants() throws Exception {
		// Product 3's period has 1 of its 10 left, hence progress 90; an earlier draw exists, so
		// its luck number and the numbers button show.
		CommodityDetail d = detail(3);
		assertEquals("话费充值卡 10元", text(d, R.id.tv_detail_center_title));
		assertEquals("剩余：1", text(d, R.id.tv_ll_detail_center_num));
		assertEquals(3, ((ViewGroup) d.findViewById(R.id.banner_focus)).getChildCount()); // a dot a photo
		assertEquals(90, ((ProgressBar) d.findViewById(R.id.bar_detail_center)).getProgress());
		assertEquals(View.VISIBLE, d.findViewById(R.id.sq_jx).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.go_btn_1).getVisibility());
		wait_for("participants", () -> users(d).getChildCount() == 2);
		String luck = text(d, R.id.tv_ll_newest_center_num);
		click(d, R.id.btn_look_num);
		// The dialog lists the winner's numbers; waiting until it holds the luck number shown on
		// the page covers the look-up's background load.
		wait_for("numbers", () -> ShadowDialog.getLatestDialog() != null && texts(dialog_view()).contains(luck));
		// the winner's numbers, as many as the count the page shows, the lucky one in red
		assertTrue(texts(dialog_view()).contains("参与 " + text(d, R.id.tv_newest_center_id)));
		assertEquals(Color.RED, find_text(dialog_view(), luck).getCurrentTextColor());
		// the look-up's own thread ends with it
		wait_for("thread ends", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("lookNumsThread")));
	}

	@Test
	public void filling_the_period_counts_down_then_shows_luck_number_winner_and_newest_issue() throws Exception {
		server.open_secs = 3; // the countdown the page gets is 3 s, or less on a slow run
		int pid = server.current_period(3);
		CommodityDetail d = detail(3);
		wait_for("participants", () -> users(d).getChildCount() == 2); // before the reload's
		// Buying the last slot fills the period; a null reply from buy is the stub's acceptance.
		assertEquals(null, server.buy(OTHER, pid, 1));
		pull(d, true);
		wait_for("countdown", () -> text(d, R.id.tv_ll_newest_center_num).contains("即将开奖"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.jj_jx).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btn_look_num).getVisibility());
		wait_for("participants", () -> users(d).getChildCount() == 3);
		// Advances the main looper's clock past the 3 s countdown without real waiting. The
		// countdown must end on the server's luck number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(server.luck_num(pid), text(d, R.id.tv_ll_newest_center_num));
		// 3 s after the countdown the page reloads, the draw now announced
		sleep(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		wait_for("announced", () -> d.findViewById(R.id.sq_jx).getVisibility() == View.VISIBLE);
		String w = server.winner(pid);
		// The winner shows as characters 0–2, four stars, then everything from index 7, so an
		// 11-character number keeps its first 3 and last 4.
		assertEquals(w.substring(0, 3) + "****" + w.substring(7), text(d, R.id.tv_newest_center_zhong));
		assertEquals(server.luck_num(pid), text(d, R.id.tv_ll_newest_center_num));
		assertEquals(View.VISIBLE, d.findViewById(R.id.go_btn_2).getVisibility());
		// The newest-issue link opens the product's next period, still untouched with 10 left.
		click(d, R.id.tv_newest_issue_title);
		CommodityDetail next = (CommodityDetail) follow(d);
		wait_for("newest issue", () -> text(next, R.id.tv_ll_detail_center_num).equals("剩余：10"));
	}

	@Test
	public void participants_page_on_pull_up_and_restart_on_pull_down() throws Exception {
		CommodityDetail d = detail(1);
		server.stop(); // a page that fails is asked for again
		pull(d, false);
		idle(300);
		// Restarted on the same port and stored back in server, so @After stops this instance. The
		// failed page leaves the count at 5, and paging then runs as usual.
		server = Server.start(8765);
		pages(d, () -> users(d).getChildCount());
	}

	@Test
	public void detail_without_earlier_draw_has_no_calculation_and_unknown_period_says_so() throws Exception {
		CommodityDetail d = detail(5);
		// Product 5 has never been drawn, so the calculation button stays hidden.
		assertEquals("剩余：28", text(d, R.id.tv_ll_detail_center_num));
		assertEquals(View.GONE, d.findViewById(R.id.btn_ll_newest_center_num).getVisibility());
		// An id the server doesn't know brings an error toast and leaves the title empty.
		CommodityDetail none = launch(CommodityDetail.class, "title:首页", "detail:/detail?id=99999");
		wait_for("error", () -> "没有该商品！".equals(toast()));
		assertEquals("", text(none, R.id.tv_detail_center_title));
	}

	// ---- participants ----
	@Test
	public void participants_screen_pages_and_opens_a_users_centre() throws Exception {
		CommodityDetail d = detail(1);
		click(d, R.id.layout_bill_records);
		BillRecords b = (BillRecords) follow(d);
		// Five participants, six after one pull-up, the end toast on the next, five again after a
		// pull-down.
		pages(b, () -> list(b).getCount());
		assertEquals("第2期 所有参与记录", text(b, R.id.tv_bills_title));
		assertEquals(View.VISIBLE, b.findViewById(R.id.layout_bills_title).getVisibility());
		ListView l = list(b);
		// getView with a null convertView builds row 0 afresh to pass as the clicked view; the
		// click must start that participant's user centre.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		assertEquals(UserCenter.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- the calculation ----
	@Test
	public void calculation_shows_the_servers_luck_number_and_lays_out_every_listed_time() throws Exception {
		// With no countdown, buying the last slot draws the period at once, so the calculation
		// button appears on the first load.
		server.open_secs = 0;
		int pid = server.current_period(3);
		assertEquals(null, server.buy(OTHER, pid, 1));
		CommodityDetail d = launch(CommodityDetail.class, "title:往期揭晓", "detail:/detail?id=" + pid);
		wait_for("drawn", () -> d.findViewById(R.id.btn_ll_newest_center_num).getVisibility() == View.VISIBLE);
		click(d, R.id.btn_ll_newest_center_num);
		LotteryCalculations c = (LotteryCalculations) follow(d);
		wait_for("calculation", () -> text(c, R.id.jieguo_qiuhe).length() > 0);
		// The sum line must end with the server's own luck number.
		assertEquals(" + 10000001 = " + server.luck_num(pid), text(c, R.id.jieguo_qiuhe));
		ListView center = c.findViewById(R.id.list_2);
		// every listed row is laid out, not one row in the scroll
		idle(100);
		assertTrue(center.getChildCount() > 1);
		// Every adapter row has a child view, which a list clipped to one visible row inside the
		// scroll would not have.
		assertEquals(center.getAdapter().getCount(), center.getChildCount());
		click(c, R.id.action_title);
		assertTrue(texts(dialog_view()).contains("幸运号码计算方式"));
	}

	// ---- past draws ----
	@Test
	public void past_draws_page_newest_first_and_open_their_detail() throws Exception {
		server.open_secs = 0;
		int last = 0;
		// The first buy takes the one slot left, and each later 10 fills a fresh 10-slot period.
		// That is six draws on top of the one already made, seven in all, and last is period 7.
		for (int n : new int[]{1, 10, 10, 10, 10, 10}) {
			last = server.current_period(3);
			assertEquals(null, server.buy(MOBILE, last, n));
		}
		CommodityDetail d = detail(3);
		click(d, R.id.layout_old_lottery);
		LotteryOlds o = (LotteryOlds) follow(d);
		// Newest first, five to a page: periods 7 down to 3, then 2 and 1 after a pull-up, and a
		// third pull reports no more records.
		wait_for("rows", () -> list(o).getCount() == 5);
		assertTrue(row(o, 0).contains("(第7期)") && row(o, 0).contains(server.luck_num(last)));
		pull(o, false);
		wait_for("page 2", () -> list(o).getCount() == 7);
		assertTrue(row(o, 6).contains("(第1期)"));
		pull(o, false);
		wait_for("end", () -> "没有更多记录了".equals(toast()));
		ListView l = list(o);
		// Row 0 is the newest draw, so its detail must show last's luck number.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		CommodityDetail old = (CommodityDetail) follow(o);
		String luck = server.luck_num(last);
		wait_for("old detail", () -> text(old, R.id.tv_ll_newest_center_num).equals(luck));
	}

	// ---- show orders ----
	@Test
	public void show_orders_of_a_product_open_one_show_order() throws Exception {
		CommodityDetail d = detail(4);
		// Product 4 has one show order, counted in the heading.
		assertEquals("商品晒单(1)", text(d, R.id.tv_commodity_show));
		click(d, R.id.layout_commodity_show);
		CommodityShowList s = (CommodityShowList) follow(d);
		wait_for("rows", () -> list(s).getCount() == 1 && row(s, 0).contains("第一次中奖就是茅台"));
		ListView l = list(s);
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		CommodityShowInfo info = (CommodityShowInfo) follow(s);
		wait_for("show order", () -> text(info, R.id.content).startsWith("第一次中奖就是茅台"));
		// The list row and the opened show order must give the same luck number.
		assertTrue(row(s, 0).contains("幸运号码：" + text(info, R.id.luck_num)));
		assertEquals("(第1期)飞天茅台 53度 500ml", text(info, R.id.first_title));
		wait_for("photo", () -> ((ImageView) info.findViewById(R.id.img)).getDrawable() != null);
	}

	@Test
	public void no_participants_or_show_orders_show_the_empty_tip_without_heading() {
		// Product 4's current period has no buyers and product 5 no show orders. Each list then
		// holds a single tip row and hides its heading.
		BillRecords b = launch(BillRecords.class, "title:奖品详情", "bills:/bills?id=" + server.current_period(4), "bills_title:第3期 所有参与记录");
		CommodityShowList s = launch(CommodityShowList.class, "title:奖品详情", "show_showbill:/show_showbill?product=5");
		for (Activity a : new Activity[] { b, s })
			wait_for("tip", () -> list(a).getCount() == 1 && row(a, 0).contains("没有可显示的内容"));
		assertEquals(View.GONE, b.findViewById(R.id.layout_bills_title).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.tv_bills_title).getVisibility());
	}

	// ---- helpers ----
	/** Opens a product's selling period as a product row does. */
	private CommodityDetail detail(int product) {
		// Uses the same extras a product row sends, and waits for the title because the detail
		// fills in from the server's reply.
		CommodityDetail d = launch(CommodityDetail.class, "title:更多商品", "detail:/detail?id=" + server.current_period(product));
		wait_for("detail", () -> text(d, R.id.tv_detail_center_title).length() > 0);
		idle(300); // the participants' request ends within this test
		return d;
	}

	/** Five rows, pulled up six, pulled up again the end, pulled down five again. */
	private static void pages(Activity a, IntSupplier rows) {
		// The page size is five and the list has six rows, so a second pull-up adds one and a
		// third gets the end toast. A pull-down then reloads page one, dropping the sixth row
		// instead of appending.
		wait_for("page 1", () -> rows.getAsInt() == 5);
		pull(a, false);
		wait_for("page 2", () -> rows.getAsInt() == 6);
		pull(a, false);
		wait_for("end", () -> "没有更多记录了".equals(toast()));
		pull(a, true);
		wait_for("page 1 again", () -> rows.getAsInt() == 5);
	}

	private static ViewGroup users(Activity d) {
		return d.findViewById(R.id.layout_bill_users);
	}

	private static ListView list(Activity a) {
		return list(a, R.id.pull_refresh_list);
	}

	private static String row(Activity a, int i) {
		ListView l = list(a);
		// Builds row i afresh from the adapter with no recycled view, so rows off screen can be
		// read too.
		return texts(l.getAdapter().getView(i, null, l));
	}

	/** Scrolls to the top and pulls down, or to the end and pulls up. */
	private static void pull(Activity a, boolean down) {
		// pull_refresh_list is the pull-to-refresh wrapper; screens without it use a
		// pull-to-refresh scroll view, scrolled fully up or down instead of selecting a row.
		View ptr = a.findViewById(R.id.pull_refresh_list);
		if (ptr == null) {
			ptr = a.findViewById(R.id.pull_refresh_scrollview);
			((PullToRefreshScrollView) ptr).getRefreshableView().fullScroll(down ? View.FOCUS_UP : View.FOCUS_DOWN);
		} else list(a).setSelection(down ? 0 : list(a).getCount() - 1);
		// Lets the scroll or selection settle so the drag starts at the top or end of the content.
		idle(50);
		// The drag goes to the wrapper, not to the inner list or scroll view.
		pull(ptr, down);
	}
}
