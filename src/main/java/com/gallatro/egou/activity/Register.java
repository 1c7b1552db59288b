/*
 * Drives a phone-verification screen that runs in one of three modes chosen by intent extras:
 * OAuth binding, password recovery or plain registration. create sets the title and button text
 * for the mode and wires the get-code and submit buttons. get_code asks for an SMS code and starts
 * a 60-second countdown that blocks repeat requests. register checks the input, then a Pthread
 * body sends it to the mode's endpoint. Each reply is posted back through MyApp.ui_handler before
 * dialogs or views are touched, and CURR_TITLE from create is later used for the analytics page
 * start and end.
 */
package com.gallatro.egou.activity;

import android.os.CountDownTimer;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.SysAction;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.User;

/**
 * 注册页面
 */
public class Register extends BaseActivity {
	public void create() {
		layout(R.layout.register);

		is_oauth_login = intent.boo("is_oauth_login");
		is_get_password = intent.boo("is_get_password");
		openid = intent.str("openid");
		company = intent.str("company");
		head_picture = intent.str("userhead");

		if (is_oauth_login) {
			hide(R.id.back);
			CURR_TITLE = "手机验证";
			set_text(R.id.btn_submit, "验 证");
		} else if (is_get_password) {
			// In recovery mode the company value sent with /send_code is replaced by find_pw, so
			// the intent's company extra is discarded.
			company = "find_pw";
			CURR_TITLE = "手机验证";
			set_text(R.id.et_mobile, intent.str("username"));
			edit_text(R.id.et_mobile).setEnabled(false);
			set_text(R.id.btn_submit, "验 证");
		} else {
			CURR_TITLE = "注册-手机验证";
			set_text(R.id.back_text, "个人中心");
		}
		
		set_text(R.id.title, CURR_TITLE);
		onclick(R.id.btn_getcode, "get_code");
		onclick(R.id.btn_submit, "register");
	}

	public void onstart() {
		show_key_delayed();
	}

	/**
	 * Blocks repeated code requests; it is set before the request and cleared only on a failed
	 * reply or when getCodeTimer finishes.
	 */
	boolean is_get_codeing = false;

	public void get_code() {
		if (is_get_codeing) {
			MyApp.toast("验证码已发送，如没收到可能有延时，请1分钟后再试！");
			return;
		}

		String moblie = get_text(R.id.et_mobile).trim();

		if (!Str.is_mobile(moblie)) {
			MyApp.toast("您输入的手机号码不合法！！！");
			set_focus(R.id.et_mobile);
			return;
		}

		// Set before the request goes out, so a second tap during the round trip is turned away by
		// the check above.
		is_get_codeing = true;
		dialog_loading("正在获取中..");
		new Pthread(moblie) {
			public void run() {
				String result = MyApp.http("/send_code", "company:" + company, "username:" + params[0]);
				MyApp.ui_handler.post(new Prunnable(result) {
					public void run() {
						dialog_hide();
						Json json = Json.parse("" + params[0]);
						if (json.num("code") == 0) {
							MyApp.toast(json.str("msg"));
							set_focus(R.id.et_code);
							// A 60000 ms countdown with 1000 ms ticks shows a value near 60 on the
							// button and lowers it by one each second.
							new getCodeTimer(60000, 1000).start();
						} else {
							is_get_codeing = false;
							MyApp.toast(MyApp.err(json.str("msg")));
						}
					}
				});
			}
		};

	}

	/**
	 * Relabels the get-code button on each tick and allows new code requests once it finishes.
	 */
	class getCodeTimer extends CountDownTimer {
		public getCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 45900 ms left shows 45.
			set_text(R.id.btn_getcode, "重新获取(" + (millisUntilFinished / 1000) + ")秒");
		}

		public void onFinish() {
			is_get_codeing = false;
			set_text(R.id.btn_getcode, "获取验证码");
		}
	}

	boolean is_oauth_login = false;
	boolean is_get_password = false;

	String openid;
	String company;
	String head_picture;

	String CURR_TITLE = "注册-手机验证";

	public void register() {
		String moblie = get_text(R.id.et_mobile).trim();
		String code = get_text(R.id.et_code).trim();

		if (!Str.is_mobile(moblie)) {
			MyApp.toast("您输入的手机号码不合法！！！");
			return;
		}

		if (Str.isEmpty(code)) {
			MyApp.toast("请输入验证码！");
			return;
		}

		dialog_loading("正在提交中..", false);

		new Pthread(moblie, code) {
			public void run() {
				// The mode flags set in create choose which endpoint receives the phone and code.
				if (is_oauth_login) {
					oauth_login(params[0], params[1]);
				} else if (is_get_password) {
					get_password(params[0], params[1]);
				} else {
					String result = MyApp.http("/register", Json.parse("username:" + params[0], "auth_code:" + params[1]),
							true, false);
					// The phone number rides along as params[1] so SetPassword can show it as the
					// username.
					MyApp.ui_handler.post(new Prunnable(result, params[0]) {
						public void run() {
							dialog_hide();
							Json json = Json.parse("" + params[0]);
							if (json.num("code") == 0) {
								// On success SetPassword receives the username, which its own
								// register step later submits with the password.
								start_activity(SetPassword.class, true, Json.parse("username:" + params[1]));
							} else {
								String msg = json.str("msg", "注册失败！");
								MyApp.toast(msg);
							}
						}
					});
				}
			}
		};
	}

	/**
	 * Runs inside the Pthread body. It sends the phone, code, channel, device id, openid, company
	 * and head picture to /register_oauth. On success it stores the returned user with
	 * User.set_user and closes the screen.
	 */
	private void oauth_login(Object phone, Object code) {
		
		String result = MyApp.http("/register_oauth", 
				Json.parse("phone:" + phone,
						"auth_code:" + code,
						"channel:" + MyApp.getChannelID(context), 
						"device_id:" + SysAction.getDeviceID(this),
						"openid:" + openid, 
						"company:" + company, 
						"head_picture:" + head_picture), 
			true, false);
		MyApp.ui_handler.post(new Prunnable(result) {
			public void run() {
				dialog_hide();
				Json json = Json.parse("" + params[0]);
				if (json.num("code") == 0) {
					User.set_user(json.json_ok("msg"));
		    		finish();
				} else {
					String msg = json.str("msg", "失败了！");
					MyApp.toast(msg);
				}
			}
		});
	}

	/**
	 * Runs inside the Pthread body. On success the server's msg object is forwarded to SetPassword
	 * with is_get_password and the phone as username added, and SetPassword reads user_id and
	 * auth_code from these extras.
	 */
	private void get_password(Object phone, Object code) {
		String result = MyApp.http("/find_password", Json.parse("phone:" + phone, "auth_code:" + code), true, false);
		MyApp.ui_handler.post(new Prunnable(result, phone) {
			public void run() {
				dialog_hide();
				Json json = Json.parse("" + params[0]);
				if (json.num("code") == 0) {
					json = json.json_ok("msg");
					json.set("is_get_password", "true");
					json.set("username", params[1]);
					start_activity(SetPassword.class, true, json);
				} else {
					String msg = json.str("msg", "获取失败了！");
					MyApp.toast(msg);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name passed here must match the one given to onPageEnd in onPause; both read
		// CURR_TITLE.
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
