/*
 * Lets the user pick one of six fixed amounts and turns the choice into an order for Pay. create()
 * labels the radio buttons from AMOUNTS. submit_data() finds the checked one and starts Pay with
 * the order fields as extras, plus back_text so Pay's back label names this screen.
 */
package com.gallatro.egou.activity;

import android.widget.RadioButton;

import com.rentenix.Json;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

//充值
public class Recharge extends BaseActivity {
	final static String CURR_TITLE = "充值";

	/**
	 * Amounts in yuan (one yuan buys one coin), in the order of the radio buttons rb1..rb6.
	 */
	static final int[] AMOUNTS = {10, 20, 50, 100, 200, 500};
	/**
	 * Must keep the length and order of AMOUNTS: index i pairs button RB_IDS[i] with AMOUNTS[i],
	 * so rb3 is 50 yuan.
	 */
	static final int[] RB_IDS = {R.id.rb1, R.id.rb2, R.id.rb3, R.id.rb4, R.id.rb5, R.id.rb6};

	@Override
	public void create() {
		layout(R.layout.recharge);

		set_text(R.id.back_text, intent.str("title", "个人中心"));
		set_text(R.id.title, CURR_TITLE);

		for (int i = 0; i < RB_IDS.length; i++) {
			set_text(RB_IDS[i], AMOUNTS[i] + "元");
		}

		onclick(R.id.btn_submit, "submit_data");
	}

	//生成充值订单，交给支付宝支付
	public void submit_data() {
		// rb1 starts checked, so one amount is always chosen.
		int amount = AMOUNTS[0];
		// Every button is scanned and a checked one sets amount; with none checked it keeps
		// AMOUNTS[0]. Checking rb4 gives body 充值100抢币 and total_fee 100.
		for (int i = 0; i < RB_IDS.length; i++) {
			if (((RadioButton) find(RB_IDS[i])).isChecked()) {
				amount = AMOUNTS[i];
			}
		}
		// The order is made here: its number is the time and the user id; Pay shows and pays it.
		start_activity(Pay.class, Json.parse(
				"back_text:" + CURR_TITLE,
				"out_trade_no:" + Str.get_date_long() + MyApp.user.str("id"),
				"subject:抢币充值",
				"body:充值" + amount + "抢币",
				"total_fee:" + amount));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(CURR_TITLE);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(CURR_TITLE);
		MobclickAgent.onPause(this);
	}
}
