/*
 * Tests the promotion screens against the test server after logging in the seeded user. They cover
 * the daily sign-in score, sharing an editable text to a platform, the two paged income lists,
 * turning score into coins or an Alipay payout and the records this leaves, and the delivery
 * address form with the status list of wins. Assertions compare the screen with the server's own
 * score, balance and purchases. Failure paths are reached by stopping the server and starting it
 * again on port 8765. The private helpers wrap the repeated steps: opening a row list and waiting
 * for its rows, pressing a dialog button, and pulling a list and waiting out its loading label.
 */
package com.gallatro.egou;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallatro.egou.activity.Exchange;
import com.gallatro.egou.activity.ExchangeRecords;
import com.gallatro.egou.activity.LogisticSetup;
import com.gallatro.egou.activity.LogisticStatus;
import com.gallatro.egou.activity.UserPProfit;
import com.gallatro.egou.activity.UserPShare;
import com.gallatro.egou.activity.UserPopularize;
import com.gallatro.egou.activity.WithdrawDeposit;
import com.gallatro.egou.widget.Pdialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, share, income, exchange, logistics. */
public class PromoTest extends Harness {
	@Test
	public void sign_in_raises_the_score_once_a_day() {
		// The score starts at 1500. One sign-in adds 10, and both the server and a freshly opened
		// screen show 1510.
		login();
		UserPopularize p = launch(UserPopularize.class, "title:个人中心");
		assertEquals("积分：1500", text(p, R.id.tv_score));
		click(p, R.id.btn_sign);
		wait_for("signed", () -> text(p, R.id.tv_score).equals("积分：1510"));
		assertEquals("签到成功，积分+10", toast());
		assertEquals(1510, server.score(MOBILE));
		assertEquals("积分：1510", text(launch(UserPopularize.class, "title:个人中心"), R.id.tv_score));
		// A second sign-in on the same day is refused, and the score stays.
		click(p, R.id.btn_sign);
		wait_for("refused", () -> toast().startsWith("今天已经签到过了"));
		assertEquals("积分：1510", text(p, R.id.tv_score));
	}

	@Test
	public void share_edited_text_to_a_platform() {
		login();
		UserPShare s = launch(UserPShare.class, "title:我的推广");
		// The text comes from the server's reply and is then replaced by the typed one.
		wait_for("share text", () -> text(s, R.id.et_text).contains("邀请码1"));
		type(s, R.id.et_text, "来一起夺宝");
		click(s, R.id.btn_submit);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Picking qq in the platform dialog shares and closes the dialog.
		assertTrue(d.findViewById(R.id.qq).performClick());
		wait_for("shared", () -> "qq平台分享成功".equals(toast()));
		assertFalse(d.isShowing());
	}

	@Test
	public void share_is_refused_until_the_text_arrives() {
		UserPShare s = launch(UserPShare.class, "title:我的推广"); // logged out: no text comes
		click(s, R.id.btn_submit);
		assertEquals("正在获取数据中，请稍候！", toast());
	}

	@Test
	public void share_and_confirm_dialogs_asking_two_back_presses_close_on_the_second() {
		UserPShare s = launch(UserPShare.class, "title:我的推广");
		s.dialog_yes_no(0, "确定吗？", 2);
		closes_on_the_second_back(ShadowDialog.getLatestDialog());
		// The share dialog is built directly with Pdialog and is also asked for two back presses.
		// It is shown before the presses are counted.
		Dialog share = Pdialog.create_dialog_view(s, 0, "分享", null, 100, new LinearLayout(s), null, false, 2, true, false, null, null);
		share.show();
		closes_on_the_second_back(share);
	}

	private static void closes_on_the_second_back(Dialog d) {
		back(d);
		assertTrue(d.isShowing());
		back(d);
		assertFalse(d.isShowing());
	}

	@Test
	public void income_two_tabs_paged() {
		login();
		UserPProfit p = launch(UserPProfit.class, "title:我的推广");
		// Both tabs load at once: 2 registration rows and 5 share rows, with their totals on the
		// tab buttons.
		ListView reg = list(p, R.id.list_reg), pop = list(p, R.id.list_pop);
		wait_for("both tabs", () -> reg.getCount() == 2 && pop.getCount() == 5);
		assertTrue(p.findViewById(R.id.layout_reg).isShown());
		assertEquals("注册：100", text(p, R.id.btn_mode_reg));
		assertEquals("分成：30", text(p, R.id.btn_mode_pop));
		click(p, R.id.tab_2);
		assertTrue(p.findViewById(R.id.layout_pop).isShown());
		assertFalse(p.findViewById(R.id.layout_reg).isShown());
		// With the server down, the pull-up still ends its loading label, and a later pull asks
		// for the same page again.
		server.stop(); // a page that fails is asked for again
		drag(p.findViewById(R.id.list_pop), false);
		refreshed(p.findViewById(R.id.list_pop));
		// The restarted server is logged into again before paging, which brings the list from 5 to
		// 6 rows.
		server = Server.start(8765);
		login();
		drag(p.findViewById(R.id.list_pop), false);
		wait_for("page 2", () -> pop.getCount() == 6);
		// Page 2 was the last, so one more pull ends with no rows added and the count stays at 6.
		drag(p.findViewById(R.id.list_pop), false);
		refreshed(p.findViewById(R.id.list_pop));
		assertEquals(6, pop.getCount());
		click(p, R.id.tab_1);
		// A pull-down on the registration tab reloads page 1 and keeps its 2 rows and its total.
		drag(p.findViewById(R.id.list_reg), true);
		refreshed(p.findViewById(R.id.list_reg));
		assertEquals(2, reg.getCount());
		assertEquals("注册：100", text(p, R.id.btn_mode_reg));
	}

	@Test
	public void exchange_score_for_coins_and_alipay_then_records() throws Exception {
		Exchange e = exchange();
		ViewGroup coins = rows(e, R.id.item_to_virtual, R.id.layout_virtual, 3);
		// Each row lists its lines: the item with its coin count, any middle line, then the cost,
		// here 500 points.
		assertTrue(texts(coins.getChildAt(1)).matches("我爱夺宝5抢币\n.*\n500\n"));
		confirm(coins.getChildAt(1));
		// Button 0 confirms: 500 points buy 5 coins, so the score goes from 1500 to 1000 and the
		// balance from 200 to 205.
		button(0);
		wait_for("coins", () -> "兑换成功，获得5抢币".equals(toast()));
		assertEquals(1000, server.score(MOBILE));
		assertEquals(205, server.balance(MOBILE));

		ViewGroup ali = rows(e, R.id.item_to_alipay, R.id.layout_alipay, 2);
		// Opening the Alipay rows collapses the coin rows.
		assertFalse(coins.isShown());
		ali.getChildAt(0).performClick();
		WithdrawDeposit w = (WithdrawDeposit) follow(e);
		assertEquals("兑换支付宝10元", text(w, R.id.tv_desc));
		// The first Alipay row costs 1000 points, all that is left, so the score ends at 0.
		assertEquals("需要积分：1000", text(w, R.id.tv_need_score));
		type(w, R.id.et_alipay_account, "me@example.com");
		click(w, R.id.btn_submit);
		wait_for("withdrawn", () -> w.isFinishing());
		assertTrue(toast().startsWith("提交成功"));
		assertEquals(0, server.score(MOBILE));

		click(e, R.id.item_record);
		ExchangeRecords r = (ExchangeRecords) follow(e);
		ListView rows = list(r, R.id.pull_refresh_list);
		wait_for("records", () -> rows.getCount() == 4);
		assertTrue(texts(rows).contains("待审核"));
	}

	@Test
	public void exchange_refused_without_score_cancel_or_account() throws Exception {
		Exchange e = exchange();
		ViewGroup coins = rows(e, R.id.item_to_virtual, R.id.layout_virtual, 3);
		confirm(coins.getChildAt(2));
		// Button 1 cancels: after a pause the score is still 1500.
		button(1);
		idle(300);
		assertEquals(1500, server.score(MOBILE));
		// Tapping the header again collapses the coin rows.
		click(e, R.id.item_to_virtual);
		assertFalse(coins.isShown());

		rows(e, R.id.item_to_alipay, R.id.layout_alipay, 2).getChildAt(1).performClick();
		WithdrawDeposit w = (WithdrawDeposit) follow(e);
		// An empty account is refused locally. A mobile-style account passes that check, but the
		// server refuses the second row's payout because 1500 points are not enough.
		click(w, R.id.btn_submit);
		assertEquals("请输入正确的支付宝账号！", toast());
		submit(w, R.id.et_alipay_account, "13800000000", R.id.btn_submit);
		wait_for("refused", () -> toast().startsWith("积分不足"));
		assertFalse(w.isFinishing());
	}

	@Test
	public void logistics_address_saved_and_read_back_and_status_list() {
		LogisticSetup s = address_form();
		type(s, R.id.et_name, "张三");
		type(s, R.id.et_mobile, "13911112222");
		type(s, R.id.et_postcode, "100080");
		type(s, R.id.et_addr, "北京市海淀区中关村大街1号");
		click(s, R.id.btn_submit);
		wait_for("saved", () -> s.isFinishing());
		assertEquals("保存成功", toast());
		LogisticSetup again = launch(LogisticSetup.class);
		wait_for("read back", () -> text(again, R.id.et_addr).equals("北京市海淀区中关村大街1号"));
		assertEquals("张三", text(again, R.id.et_name));
		assertEquals("13911112222", text(again, R.id.et_mobile));
		assertEquals("100080", text(again, R.id.et_postcode));

		// Sets the server's open_secs to 0. A null from buy means the purchase of 30 in product
		// 4's current period went through, after which the status list must show rows in both
		// delivery states.
		server.open_secs = 0;
		assertEquals(null, server.buy(MOBILE, server.current_period(4), 30));
		LogisticStatus st = launch(LogisticStatus.class);
		ListView rows = list(st, R.id.pull_refresh_list);
		wait_for("wins", () -> texts(rows).contains("已发货") && texts(rows).contains("未发货"));
	}

	@Test
	public void logistics_form_checks_each_field() {
		LogisticSetup s = address_form();
		// each field typed, the next one still empty (the address only blanks)
		String[] steps = {"", "请输入收件人姓名！", "张三", "您输入的手机号码不合法！！！", "13911112222", "请输入邮政编码！",
				"10008", "您输入的邮政编码格式不正确！", "100080", "请输入详细地址！", "   ", "请输入详细地址！"};
		int[] ids = {R.id.et_name, R.id.et_name, R.id.et_mobile, R.id.et_postcode, R.id.et_postcode, R.id.et_addr};
		for (int i = 0; i < ids.length; i++)
			assertEquals(steps[2 * i + 1], submit(s, ids[i], steps[2 * i], R.id.btn_submit));
		assertFalse(s.isFinishing());
	}

	/** The seeded user's address form, its stored address loaded. */
	private static LogisticSetup address_form() {
		login();
		LogisticSetup s = launch(LogisticSetup.class);
		// Typing starts only once the header progress is gone, so a late address reply cannot
		// overwrite the typed fields.
		wait_for("address", () -> s.findViewById(R.id.pro_header).getVisibility() == View.GONE);
		return s;
	}

	private static Exchange exchange() {
		login();
		return launch(Exchange.class, "title:个人中心");
	}

	/** Exchange's rows under item, as the server gives them. */
	private static ViewGroup rows(Exchange e, int item, int layout, int n) {
		click(e, item);
		ViewGroup rows = e.findViewById(layout);
		// n is the number of rows the server gives for that item.
		wait_for("rows", () -> rows.getChildCount() == n);
		return rows;
	}

	/** Taps a coin row: the confirm dialog opens. */
	private static void confirm(View row) {
		row.performClick();
		// Waits until the latest dialog is the coin confirm dialog, recognized by its text, rather
		// than any earlier dialog.
		wait_for("confirm", () -> ShadowDialog.getLatestDialog() != null && texts(dialog_view()).contains("积分兑换抢币"));
	}

	/** Taps the latest dialog's i-th button. */
	private static void button(int i) {
		// The buttons are the children of layout_btns in order, and performClick must report that
		// the click was handled.
		ViewGroup btns = dialog_view().findViewById(R.id.layout_btns);
		assertTrue(btns.getChildAt(i).performClick());
	}

	/** Waits while the pulled list shows its loading label. */
	private static void refreshed(View list) {
		// The label is asserted first, so a pull that never started a refresh fails here instead
		// of passing the wait at once.
		assertTrue(texts(list).contains("正在载入"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // a delayed completion
		wait_for("refresh done", () -> !texts(list).contains("正在载入"));
	}

	/** Drags a list down from its top or up from its end (scrolled there first). */
	private static void drag(View v, boolean down) {
		ListView l = ((PullToRefreshListView) v).getRefreshableView();
		// Selecting the first or last row brings that edge into view, which the pull needs. The
		// idle lets the scroll settle.
		l.setSelection(down ? 0 : l.getCount() - 1);
		idle(100);
		pull(v, down);
	}
}
