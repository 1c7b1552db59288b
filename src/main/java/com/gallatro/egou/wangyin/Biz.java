/*
 * Builds and sends a payment request. It lists the trade fields as key=value strings, sorts them
 * case-insensitively, joins them with "&" and takes the SHA-1 of that string as merchantSign. It
 * then sends the same fields, together with the user's token and the sign, as a Json on a Pthread.
 * The HTTP response is posted to the UI handler and logged.
 */
package com.gallatro.egou.wangyin;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.gallatro.egou.common.MyApp;

import java.util.Arrays;

public class Biz {
	private final String SPID="YOUR_MERCHANT_NUM";
	public void pay(int money,String trade_name,String trade_desc){
		String[] sign=new String[]{
				"merchantNum="+SPID,
				"merchantRemark=",
				"tradeNum="+getTradeNum(),
				"tradeName="+trade_name,
				"tradeDescription="+trade_desc,
				"tradeTime="+Str.get_date_str(),
				"tradeAmount="+money,
				"currency=CNY",
				"successCallbackUrl=",
				"failCallbackUrl=",
				"notifyUrl="
		};
		// Sorting before joining fixes the order of the signed string no matter how the array is
		// written; for example, "currency=CNY" ends up ahead of "merchantNum=...". Fields with
		// empty values, such as merchantRemark=, are still signed.
		Arrays.sort(sign,String.CASE_INSENSITIVE_ORDER);
		String merchantSign=StringArray.parse(sign).to_str("&",false);
		MyApp.log("merchantSign1:"+merchantSign); 
		merchantSign=Str.SHA_1(merchantSign);
		MyApp.log("merchantSign2:"+merchantSign);
		Json params=Json.parse(
				"version:2.0",
				"token:"+MyApp.user.str("wy_token"),
				"merchantSign:"+merchantSign,
				"merchantNum:"+SPID,
				"merchantRemark:",
				"tradeNum:"+getTradeNum(),
				"tradeName:"+trade_name,
				"tradeDescription:"+trade_desc,
				"tradeTime:"+Str.get_date_str(),
				"tradeAmount:"+money,
				"currency:CNY",
				"successCallbackUrl:",
				"failCallbackUrl:",
				"notifyUrl:"
				);
		new Pthread(params){
			@Override
			public void run() {
				 String result=MyApp.http("https://m.wangyin.com/wepay/web/pay", (Json)this.params[0]);
				 // The response string is carried into a Prunnable, so the logging runs through
				 // MyApp.ui_handler rather than on the worker.
				 MyApp.ui_handler.post(new Prunnable(result){
					@Override
					public void run() {
						MyApp.log("wy_pay:"+this.params[0]);
					}
				 });
			}
		};
	}
	/**
	 * The result is "22" followed by Str.get_date_long() and the current user's user_id, so it
	 * varies with both time and user.
	 */
	private String getTradeNum(){
		return "22"+Str.get_date_long()+MyApp.user.str("user_id");
	}
}
