/*
 * Shows an order handed in by the starting screen (subject, body, total_fee, out_trade_no) and
 * pays it with the Alipay SDK when btn_pay is clicked. pay() builds the order string, shows a
 * loading dialog, runs PayTask on a Pthread and posts the raw answer back to the UI thread. There
 * the status decides whether the screen closes or stays. Page start and end are reported to
 * MobclickAgent under CURR_TITLE.
 */
package com.gallatro.egou.activity;

import com.alipay.sdk.app.PayTask;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

//支付宝支付
public class Pay extends BaseActivity {
	final static String CURR_TITLE = "支付宝支付";

	@Override
	public void create() {
		layout(R.layout.pay);

		// Buy has finished itself, so back leads to the prize detail; Recharge passes its own name.
		set_text(R.id.back_text, intent.str("back_text", "奖品详情"));
		set_text(R.id.title, CURR_TITLE);

		set_text(R.id.product_subject, intent.str("subject"));
		// The price is shown exactly as the caller passed total_fee, so Recharge's 50 appears as
		// 50元.
		set_text(R.id.product_price, intent.str("total_fee") + "元");

		onclick(R.id.btn_pay, "pay");
	}

	//调用支付宝支付
	public void pay() {
		// The order in the Alipay key="value"&... form, from the fields this screen was started with.
		String order_info = "out_trade_no=\"" + intent.str("out_trade_no") + "\""
				+ "&subject=\"" + intent.str("subject") + "\""
				+ "&body=\"" + intent.str("body") + "\""
				+ "&total_fee=\"" + intent.str("total_fee") + "\"";
		dialog_loading("正在支付中..", false);
		// The order string goes in as params[0] and is read from there by the worker; the answer
		// is handed on the same way to the Prunnable posted to ui_handler.
		new Pthread(order_info) {
			public void run() {
				// PayTask.pay blocks until the payment ends, so it runs off the UI thread.
				String result = new PayTask(Pay.this).pay("" + params[0], true);
				MyApp.ui_handler.post(new Prunnable(result) {
					public void run() {
						dialog_hide();
						// The answer reads resultStatus={9000};memo={...};result={...}; 9000 is paid.
						String result = "" + params[0];
						int start = result.indexOf("resultStatus={");
						// 14 is the length of "resultStatus={". For "resultStatus={9000};memo={}"
						// start is 0 and the status is the text from 14 up to the first "}" after
						// it, "9000". Without the key the status is "" and the payment counts as
						// unfinished.
						String status = start < 0 ? "" : result.substring(start + 14, result.indexOf("}", start));
						if ("9000".equals(status)) {
							MyApp.toast("支付成功！");
							// Only a 9000 status closes the screen; any other answer leaves Pay
							// open so the user can press pay again.
							finish();
						} else {
							MyApp.toast("支付未完成，订单未支付！");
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
