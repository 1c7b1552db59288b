/*
 * Drives the app's buying screens under Robolectric against the stub server from Harness. Each
 * test checks what the screens show and what the server's balance and remaining counts become. The
 * helpers open a product's selling period and reach the buy form through its go-buy button, then
 * read the form's count, the checked pay mark and the latest dialog. Every test starts logged out
 * with a fresh server, so it logs in where needed and checks amounts against the seeded balance of
 * 200.
 */
package com.gallatro.egou;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

import com.gallatro.egou.activity.Buy;
import com.gallatro.egou.activity.CommodityDetail;
import com.gallatro.egou.activity.Login;
import com.gallatro.egou.activity.Main;
import com.alipay.sdk.app.PayTask;
import com.gallatro.egou.activity.Pay;
import com.gallatro.egou.activity.RechargeRecords;
import com.gallatro.egou.activity.RechargeSetup;
import com.gallatro.egou.activity.Web;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.widget.AddAndSubView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying with the balance, Alipay or the bank page; top-up, its records and mobile. */
public class BuyTest extends Harness {
	static final int CHARGER = 7; // seeded product whose selling period has 12 left

	/** Opens the detail of the product's selling period and taps its go-buy button. */
	private Activity go_buy(int product) throws Exception {
		CommodityDetail d = launch(CommodityDetail.class, "detail:/detail?id=" + server.current_period(product));
		wait_for("detail", () -> texts(d.getWindow().getDecorView()).contains("小米充电宝"));
		click(d, R.id.btn_detail_go);
		Activity next = follow(d);
		// Logged out, the go-buy tap starts Login rather than Buy, so the caller gets Login back
		// and the wait for the filled form is skipped.
		if (next instanceof Buy) wait_for("buy form", () -> !text(next, R.id.tv_commodity_title).isEmpty());
		return next;
	}

	private static AddAndSubView sub(Activity buy) {
		return buy.findViewById(R.id.aasv_submit);
	}

	private static String count(Activity buy) {
		return sub(buy).editText.getText().toString();
	}

	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Empty when there is no dialog or the latest one is closed, so callers can poll it with
		// contains() without a null check.
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}

	/** The pay mode whose mark is checked: 0 balance, 1 Alipay, 4 bank. */
	private static int pay_mode(Activity buy) {
		// ids and modes are parallel arrays: the icon at ids[i] drawn from the pressed checkbox
		// drawable means modes[i]. The result is -1 when none is pressed, and the last pressed
		// wins if several are.
		int[] ids = {R.id.ico_balance, R.id.ico_alipay, R.id.ico_wangyin}, modes = {0, 1, 4};
		int mode = -1;
		for (int i = 0; i < ids.length; i++)
			if (shadowOf(buy.findViewById(ids[i]).getBackground()).getCreatedFromResId() == R.drawable.checkbox_pressed) mode = modes[i];
		return mode;
	}

	/** Spends the seeded user's balance down to left coins on another product. */
	private void drain_to(int left) {
		// Asks for product 6's current period on every pass and buys at most what it still holds,
		// so a large spend runs on into the following periods until exactly left coins remain.
		while (server.balance(MOBILE) > left) {
			int p = server.current_period(6);
			server.buy(MOBILE, p, Math.min(server.balance(MOBILE) - left, server.remaining(p)));
		}
	}

	@Test
	public void buy_with_the_balance_from_the_detail() throws Exception {
		login();
		int period = server.current_period(CHARGER);
		Activity buy = go_buy(CHARGER);
		// The form opens with 10 chosen and the balance mark set; one add makes 11.
		assertEquals("10", count(buy));
		assertEquals(0, pay_mode(buy));
		sub(buy).addButton.performClick();
		assertEquals("11", count(buy));
		sub(buy).editText.setText("3");
		click(buy, R.id.btn_submit);
		wait_for("success dialog", () -> dialog().contains("参与成功"));
		// Typing 3 replaced the 11, so the order was for 3: 200 − 3 = 197 coins and 12 − 3 = 9
		// left, and the form and MyApp.user show the new balance too.
		assertEquals(197, server.balance(MOBILE));
		assertEquals(9, server.remaining(period));
		assertEquals("余额(197抢币)", text(buy, R.id.tv_user_money));
		assertEquals(197, MyApp.user.num("balance"));
		tap_dialog("继续夺宝");
		wait_for("back to the detail", buy::isFinishing);
		// Leaving through the continue button hands ag_load "true" back to the detail that started
		// the form.
		assertEquals("true", shadowOf(buy).getResultIntent().getStringExtra("ag_load"));
	}

	@Test
	public void logged_out_the_go_buy_button_logs_in_and_goes_on_to_buy() throws Exception {
		// Logged out, go_buy stops at Login. Once login finishes, the app goes on to Buy by
		// itself, and the form shows the seeded 200.
		Activity login = go_buy(CHARGER);
		assertTrue(login instanceof Login);
		type(login, R.id.et_mobile, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		wait_for("login ends", login::isFinishing);
		Activity buy = follow(login);
		assertTrue(buy instanceof Buy);
		wait_for("buy form", () -> text(buy, R.id.tv_user_money).equals("余额(200抢币)"));
	}

	@Test
	public void the_count_is_clamped_to_one_and_the_remaining() throws Exception {
		// Typed while nothing is known to remain (logged out, the form is never filled).
		Activity early = launch(Buy.class, "go_bill:/go_bill?id=" + server.current_period(CHARGER));
		sub(early).editText.setText("5");
		assertEquals("1", count(early));
		login();
		Activity buy = go_buy(CHARGER);
		// From the default 10, two adds reach the 12 left and the third is refused with a toast,
		// leaving 12. Typing 99 clamps to 12, typing 0 clamps to 1, and subtracting at 1 stays at
		// 1 with its own toast.
		sub(buy).addButton.performClick();
		sub(buy).addButton.performClick();
		sub(buy).addButton.performClick();
		assertEquals("12", count(buy));
		assertEquals("已经是最大值！", toast());
		sub(buy).editText.setText("99");
		assertEquals("12", count(buy));
		assertEquals("亲，已经是最大值了哦~！", toast());
		sub(buy).editText.setText("0");
		assertEquals("1", count(buy));
		sub(buy).subButton.performClick();
		assertEquals("1", count(buy));
		assertEquals("亲，数量至少为1哦~", toast());
	}

	@Test
	public void the_pay_mode_follows_the_balance() throws Exception {
		drain_to(5);
		login();
		Activity buy = go_buy(CHARGER);
		assertEquals(1, pay_mode(buy)); // 10 wanted, 5 left
		// With 5 coins, the balance mark can't be chosen while 10 are wanted; at 5 it can. One
		// more makes the cost 6, which moves the mark back to Alipay.
		click(buy, R.id.cb_balance);
		assertEquals(1, pay_mode(buy));
		assertEquals("当抢币余额不足，请选择支付宝方式！", toast());
		sub(buy).editText.setText("5");
		click(buy, R.id.cb_balance);
		assertEquals(0, pay_mode(buy));
		sub(buy).addButton.performClick(); // 6 > 5
		assertEquals(1, pay_mode(buy));
	}

	@Test
	public void an_order_the_server_refuses_shows_why() throws Exception {
		login();
		int period = server.current_period(CHARGER);
		Activity buy = go_buy(CHARGER); // 10 of 12 chosen
		// Another account takes 5 of the 12, leaving 7 below the 10 on the form, so the server
		// refuses and the dialog names 7. Taking those 7 ends the period, and the next submit gets
		// a toast instead.
		server.buy("13900000001", period, 5);
		click(buy, R.id.btn_submit);
		wait_for("refusal", () -> dialog().contains("本期剩余7人次"));
		server.buy("13900000001", period, 7);
		click(buy, R.id.btn_submit);
		wait_for("ended", () -> "该期已经结束！".equals(toast()));
	}

	@Test
	public void alipay_and_the_bank_page_answer_unpaid_and_credit_nothing() throws Exception {
		login();
		int period = server.current_period(CHARGER);
		Activity buy = go_buy(CHARGER);
		click(buy, R.id.cb_alipay);
		sub(buy).editText.setText("4");
		click(buy, R.id.btn_submit);
		Activity pay = follow(buy);
		assertTrue(pay instanceof Pay);
		assertTrue(text(pay, R.id.product_subject).contains("小米充电宝"));
		assertEquals("4.00元", text(pay, R.id.product_price));
		click(pay, R.id.btn_pay);
		wait_for("unpaid", () -> "支付未完成，订单未支付！".equals(toast()));
		assertFalse(pay.isFinishing());
		// Makes the payment stub report success; the finally resets it so a failure here can't
		// leave later tests paying.
		PayTask.set_paid_for_test(true);
		try {
			click(pay, R.id.btn_pay);
			wait_for("paid", () -> "支付成功！".equals(toast()) && pay.isFinishing());
		} finally {
			PayTask.set_paid_for_test(false);
		}

		Activity buy2 = go_buy(CHARGER);
		click(buy2, R.id.cb_wangyin);
		assertEquals(4, pay_mode(buy2));
		click(buy2, R.id.btn_submit);
		Activity web = follow(buy2);
		assertTrue(web instanceof Web);
		// Bank mode opens the web page on the bank-pay path with a trade number as post data.
		// Backing out asks for confirmation and then closes with RESULT_CANCELED.
		assertTrue(web.getIntent().getStringExtra("web_url").endsWith("/wy_pay"));
		assertTrue(web.getIntent().getStringExtra("post_data").startsWith("tradeNum="));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog().contains("确定要离开此页面吗？"));
		tap_dialog("确定");
		wait_for("web closes", web::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

		// Neither path reaches the server: even after the Alipay run reported success, the balance
		// stays 200 and the period still has all 12.
		assertEquals(200, server.balance(MOBILE));
		assertEquals(12, server.remaining(period));
	}

	@Test
	public void top_up_unpaid_records_and_the_top_up_mobile() throws Exception {
		login();
		Main main = start_main();
		click(main, R.id.btn_menubar_user);
		// Lets the user tab finish loading before its top-up button is tapped.
		idle(200);
		click(main, R.id.btn_recharge);
		Activity recharge = follow(main);
		// rb3 is the amount the pay screen then shows as 50.
		recharge.findViewById(R.id.rb3).performClick();
		click(recharge, R.id.btn_submit);
		Activity pay = follow(recharge);
		assertEquals("50元", text(pay, R.id.product_price));
		click(pay, R.id.btn_pay);
		wait_for("unpaid", () -> "支付未完成，订单未支付！".equals(toast()));
		// An unpaid top-up leaves the balance untouched.
		assertEquals(200, server.balance(MOBILE));

		// The records and the mobile setting are opened from the same Main; follow() takes its
		// started activities one at a time.
		click(main, R.id.tv_recharge_records);
		Activity records = follow(main);
		assertTrue(records instanceof RechargeRecords);
		wait_for("records", () -> texts(records.getWindow().getDecorView()).contains("话费充值 30元\n已充值"));

		click(main, R.id.tv_recharge_setup);
		Activity setup = follow(main);
		assertTrue(setup instanceof RechargeSetup);
		wait_for("mobile", () -> text(setup, R.id.et_mobile).equals(MOBILE));
		assertEquals("您输入的手机号码不合法！！！", submit(setup, R.id.et_mobile, "12345", R.id.btn_submit));
		type(setup, R.id.et_mobile, "13912345678");
		click(setup, R.id.btn_submit);
		wait_for("saved", setup::isFinishing);
		assertEquals("保存成功", toast());
		// A fresh launch reads the saved number back, so the save outlives the finished screen.
		Activity again = launch(RechargeSetup.class);
		wait_for("new mobile", () -> text(again, R.id.et_mobile).equals("13912345678"));
	}
}
