/*
 * Exchanges points for Alipay cash. The amount and its score come from the starting intent and the
 * user types the account. submit_data posts type, account and money to /exchange_submit from a
 * Pthread. The reply is read back on the UI thread, where its msg is shown and code 0 closes the
 * screen.
 */
package com.gallatro.egou.activity;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

//兑换支付宝现金
public class WithdrawDeposit extends BaseActivity {
	final static String CURR_TITLE = "支付宝提现";

	@Override
	public void create() {
		layout(R.layout.withdraw_deposit);

		set_text(R.id.back_text, "兑换");
		set_text(R.id.title, CURR_TITLE);

		// The Exchange row this screen is started with: its money in yuan and its score cost.
		set_text(R.id.tv_desc, "兑换支付宝" + intent.str("money") + "元");
		set_text(R.id.tv_need_score, "需要积分：" + intent.str("score"));

		onclick(R.id.btn_submit, "submit_data");
	}

	public void submit_data() {
		// Trimmed before the check, so an account with stray spaces still passes and is sent
		// without them.
		final String account = get_text(R.id.et_alipay_account).trim();
		// An Alipay account is a mobile number or an e-mail address.
		if (!Str.is_mobile(account) && !Str.is_email(account)) {
			MyApp.toast("请输入正确的支付宝账号！");
			return;
		}

		dialog_loading("正在执行中..", false);
		// Account and money go in as params[0] and params[1], so the worker uses the values fixed
		// at click time.
		new Pthread(account, intent.str("money")) {
			@Override
			public void run() {
				// The type is taken from Exchange.ALI_PAY, the same constant the Exchange screen
				// holds.
				Json json = Json.parse("type:" + Exchange.ALI_PAY);
				json.set("account", "" + params[0]);
				json.set("money", "" + params[1]);
				String back = MyApp.http("/exchange_submit", json);
				MyApp.ui_handler.post(new Prunnable(back) {
					@Override
					public void run() {
						dialog_hide();
						Json json = Json.parse("" + params[0]);
						// The server's msg is shown whatever the code; success closes the screen.
						MyApp.toast(json.str("msg", "出现错误！"));
						if (json.num("code") == 0) {
							finish();
						}
					}
				});
			}
		};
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
