/*
 * Runs Main's home, product and announced tabs against the test server. It covers first loads,
 * pull-down reloads, pull-up paging, retry after failed loads, and the countdowns that come before
 * a draw. Between pulls the server is changed by a purchase, by open_secs, or by stopping it and
 * starting it again on port 8765, and the tabs must follow. tick moves both real time and the main
 * looper, because draw times pass on the server while countdowns run on the app's looper.
 */
package com.gallatro.egou;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gallatro.egou.activity.BuyRule;
import com.gallatro.egou.activity.CommodityDetail;
import com.gallatro.egou.activity.Main;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.time.Duration;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home, product and announced tabs of Main. */
public class TabsTest extends Harness {
	// ---- the home tab
	@Test
	public void home_shows_banners_lucky_rows_and_hot_grid_reloads_on_pull_and_leads_on() throws Exception {
		Main main = start_main();
		View home = tab(0);
		wait_for("home", () -> texts(home).contains("小米充电宝 10000mAh"));
		assertEquals(3, ((Gallery) home.findViewById(R.id.banner_gallery)).getAdapter().getCount());
		ViewGroup rows = home.findViewById(R.id.lottery_datas);
		assertEquals(3, rows.getChildCount());
		GridView hot = home.findViewById(R.id.gridview_hot);
		assertEquals(5, hot.getAdapter().getCount());
		// The third hot item starts at 90 percent progress.
		assertEquals(90, ((ProgressBar) hot.getChildAt(2).findViewById(R.id.pro_buy_count)).getProgress());

		// Buying one share of product 3's current period changes what the server reports. After a
		// reload the third hot cell's count reads 0, and the first lucky row starts its
		// remaining-time label.
		int pid = server.current_period(3);
		assertNull(server.buy(MOBILE, pid, 1));
		drag(home.findViewById(R.id.pull_refresh_scrollview), true);
		wait_for("reload", () -> texts(hot.getChildAt(2)).contains("\n0人\n"));
		assertTrue(texts(rows.getChildAt(0)).startsWith("剩余 "));

		// The more-hot button switches to the product tab and checks its bottom-bar button.
		click(main, R.id.btn_more_hot);
		idle(100);
		assertTrue(tab(1).isShown());
		assertTrue(((RadioButton) main.findViewById(R.id.btn_menubar_commodity)).isChecked());
		click(main, R.id.btn_rule);
		BuyRule rule = (BuyRule) follow(main);
		assertEquals("开奖规则", text(rule, R.id.title));
	}

	@Test
	public void lucky_row_counts_down_then_shows_its_number() throws Exception {
		start_main();
		View home = tab(0);
		ViewGroup rows = home.findViewById(R.id.lottery_datas);
		wait_for("home", () -> rows.getChildCount() == 3);
		// With a 3-second draw delay, the bought-out period counts down in red with its title
		// hidden.
		server.open_secs = 3;
		int pid = server.current_period(3);
		assertNull(server.buy(MOBILE, pid, 1));
		drag(home.findViewById(R.id.pull_refresh_scrollview), true);
		wait_for("countdown", () -> texts(rows).startsWith("剩余 00:0"));
		TextView num = rows.getChildAt(0).findViewById(R.id.tv_num);
		assertEquals(Color.RED, num.getCurrentTextColor());
		assertFalse(rows.getChildAt(0).findViewById(R.id.tv_title).isShown());
		// the finished timer shows the number and reloads the page
		for (int i = 0; i < 5 && !texts(rows).startsWith("幸运号码：\n" + server.luck_num(pid)); i++) tick(1000);
		wait_for("drawn", () -> texts(rows).startsWith("幸运号码：\n" + server.luck_num(pid)));
		assertEquals(Color.BLUE, ((TextView) rows.getChildAt(0).findViewById(R.id.tv_num)).getCurrentTextColor());
	}

	@Test
	public void failed_loads_show_retry_and_retry_or_the_tab_button_reloads() throws Exception {
		// With the server down from the start, all three tabs show their retry layout, and home
		// hides its scroll view.
		server.stop();
		Main main = start_main();
		View home = tab(0), products = tab(1), announced = tab(2);
		for (View tab : new View[] { home, products, announced })
			wait_for("retry", () -> tab.findViewById(R.id.layout_refresh).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.pull_refresh_scrollview).getVisibility());
		server = Server.start(8765);
		// The retry layout itself takes the click that reloads.
		assertTrue(home.findViewById(R.id.layout_refresh).performClick());
		wait_for("home", () -> texts(home).contains("小米充电宝 10000mAh"));
		click(main, R.id.btn_menubar_commodity);
		wait_for("products", () -> list(products).getCount() == 5);
		click(main, R.id.btn_menubar_announced);
		wait_for("announced", () -> list(announced).getCount() == 5);
		assertFalse(announced.findViewById(R.id.layout_refresh).isShown());

		click(main, R.id.btn_menubar_home);
		// A failed pull-down also switches home to retry. Tapping the already selected home button
		// then reloads it.
		server.stop();
		drag(home.findViewById(R.id.pull_refresh_scrollview), true);
		wait_for("retry", () -> home.findViewById(R.id.layout_refresh).isShown());
		server = Server.start(8765);
		click(main, R.id.btn_menubar_home);
		wait_for("reloaded", () -> home.findViewById(R.id.pull_refresh_scrollview).isShown() && !home.findViewById(R.id.pro_header).isShown());
		// banners are filled by the first reply only
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.banner_focus)).getChildCount());
	}

	// ---- the product tab
	@Test
	public void product_tab_pages_on_pull_up_and_a_row_opens_its_detail() throws Exception {
		Main main = start_main();
		// The product tab has 5 rows on page 1 and 7 after page 2.
		View products = paged_twice(main, R.id.btn_menubar_commodity, 1, 7);
		ListView list = list(products);
		list.setSelection(0);
		idle(100);
		assertEquals("抢单进度：第2期", text_of(list.getChildAt(0), R.id.tv_commodity_issue));
		list.getChildAt(0).findViewById(R.id.layout_item).performClick();
		CommodityDetail detail = (CommodityDetail) follow(main);
		// The detail extra ties the first row to product 1's current period.
		assertEquals("/detail?id=" + server.current_period(1), detail.getIntent().getStringExtra("detail"));
	}

	@Test
	public void pull_up_at_the_end_loads_nothing_and_tells_so_on_the_third_while_pull_down_starts_over() throws Exception {
		Main main = start_main();
		View products = paged_twice(main, R.id.btn_menubar_commodity, 1, 7);
		ListView list = list(products);
		// Two pulls past the last page add nothing and show no toast. Only the third shows the
		// no-more toast.
		pull_up(products);
		pull_up(products);
		idle(300);
		assertEquals(7, list.getCount());
		assertNull(toast());
		pull_up(products);
		idle(300);
		assertEquals("没有更多的数据了", toast());
		list.setSelection(0);
		idle(50);
		// A pull-down starts over at page 1 (5 rows), and paging then works again.
		drag(products.findViewById(R.id.pull_refresh_list), true);
		wait_for("page 1 again", () -> list.getCount() == 5);
		pull_up(products);
		wait_for("page 2 again", () -> list.getCount() == 7);
	}

	// ---- the announced tab
	@Test
	public void announced_tab_pages_and_counts_down_a_new_draw() throws Exception {
		Main main = start_main();
		View announced = paged_twice(main, R.id.btn_menubar_announced, 2, 6);
		ListView list = list(announced);

		// A 4-second draw delay: after the purchase and a reload, the first row is the new draw
		// with its luck number, and it shows 2 to 4 seconds left in red.
		server.open_secs = 4;
		int pid = server.current_period(3);
		assertNull(server.buy(MOBILE, pid, 1));
		list.setSelection(0);
		idle(50);
		drag(announced.findViewById(R.id.pull_refresh_list), true);
		wait_for("the new draw", () -> server.luck_num(pid).equals(text_of(list.getChildAt(0), R.id.tv_luck_num)));
		TextView time = list.getChildAt(0).findViewById(R.id.tv_publish_time);
		String left = time.getText().toString();
		assertTrue(left, left.matches("剩余 00:0[234]"));
		assertEquals(Color.RED, time.getCurrentTextColor());
		// one step a second, though each of the three loads started the countdown
		tick(1000);
		// The expected digit is the last one minus 1, for example '4'-'1' gives 3. Any extra
		// countdowns would have lowered it by more.
		assertEquals("剩余 00:0" + (left.charAt(left.length() - 1) - '1'), text_of(list.getChildAt(0), R.id.tv_publish_time));
		// at its end the publish time shows and page 1 is loaded again
		for (int i = 0; i < 6 && text_of(list.getChildAt(0), R.id.tv_publish_time).startsWith("剩余"); i++) tick(1000);
		// Two more seconds let the reload that follows the countdown come in.
		tick(2000);
		// Page 1 again has 5 rows, and the first shows a dated publish time in the
		// the_public_616161 color.
		wait_for("reloaded", () -> list.getCount() == 5 && text_of(list.getChildAt(0), R.id.tv_publish_time).matches("\\d{4}-.*"));
		assertEquals(main.getResources().getColor(R.color.the_public_616161),
				((TextView) list.getChildAt(0).findViewById(R.id.tv_publish_time)).getCurrentTextColor());
	}

	private static String text_of(View v, int id) {
		// A missing row reads as empty, so waits keep polling instead of throwing.
		return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Tab i opened by its button, its first page and then, pulled up, its second (all rows). */
	private static View paged_twice(Main main, int button, int i, int all) throws Exception {
		click(main, button);
		View tab = tab(i);
		ListView list = list(tab);
		wait_for("page 1", () -> list.getCount() == 5);
		pull_up(tab);
		wait_for("page 2", () -> list.getCount() == all);
		return tab;
	}

	private static ListView list(View tab) {
		return ((PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Scrolls the tab's list to its end and pulls it up. */
	private static void pull_up(View tab) {
		ListView list = list(tab);
		// Selecting the last row brings the list's end into view, so the pull counts as a pull-up.
		list.setSelection(list.getCount() - 1);
		idle(50);
		drag(tab.findViewById(R.id.pull_refresh_list), false);
	}

	/** A pull, then the time a finger takes: lets a refresh that ends after a delay end. */
	private static void drag(View v, boolean down) {
		pull(v, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Lets ms pass both for the server and for the app's timers. */
	private static void tick(long ms) {
		// The real sleep comes first, so the server's time has moved on before the app's timers
		// fire on the looper.
		sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
