// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK). Billing: it answers unpaid (resultStatus 6001);
// only a test's own call set_paid_for_test(true) makes it answer paid (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	static boolean paid_for_test = false;

	public static void set_paid_for_test(boolean paid) {
		paid_for_test = paid;
	}

	public PayTask(Activity activity) {}

	/**
	 * Never reaches Alipay; the SDK runs the actual payment.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (paid_for_test) return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		return "resultStatus={6001};memo={not paid: payment stand-in};result={}";
	}
}
