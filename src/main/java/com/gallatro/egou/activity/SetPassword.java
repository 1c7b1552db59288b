/*
 * Lets the user set a password after phone verification in Register, in one of two modes chosen by
 * the is_get_password extra. create sets the title, shows the username and wires the submit
 * button. save_pwd rejects an empty password, then its Pthread body calls get_password, which
 * resets via /change_password with user_id and auth_code from the intent, or register, which signs
 * up via /register_2. Replies are handled on MyApp.ui_handler: success finishes the screen, and
 * registration also stores the returned user.
 */
package com.gallatro.egou.activity;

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
 * 设置密码页面
 */
public class SetPassword extends BaseActivity {
	public void create() {
		layout(R.layout.set_password);
		set_text(R.id.back_text, "个人中心");
		is_get_password = intent.boo("is_get_password");
		// Only the reset mode reads user_id and auth_code; in registration mode both fields stay
		// null.
		if (is_get_password) {
			CURR_TITLE = "设置新密码";
			user_id = intent.str("user_id");
			code = intent.str("auth_code");
		} else {
			CURR_TITLE = "注册-设置密码";
		}

		set_text(R.id.title, CURR_TITLE);
		set_text(R.id.tv_username, intent.str("username"));
		onclick(R.id.btn_submit, "save_pwd");
	}
	
	public void save_pwd(){
		String password = get_text(R.id.et_password);

		if (Str.isEmpty(password)) {
			MyApp.toast("请输入您的密码！");
			return;
		}

		dialog_loading("正在提交中..", false);
		new Pthread(password) {
			public void run() {
				if (is_get_password)
					get_password();
				else
					register();
			}
		};
	}
	

	boolean is_get_password = false;
	String user_id;
	String code;

	public void get_password() {
		String result = MyApp.http("/change_password", 
				Json.parse("user_id:" + user_id,
						"auth_code:" + code,
						"password:" + get_text(R.id.et_password)), 
			true, false);
		MyApp.ui_handler.post(new Prunnable(result) {
			public void run() {
				dialog_hide();
				Json json = Json.parse("" + params[0]);
				if (json.num("code") == 0) {
					// The server's message is shown when present, otherwise the default success
					// text.
					MyApp.toast(json.str("msg", "密码重置成功！"));
					finish();
				} else {
					String msg = json.str("msg", "不好意思，修改失败了！");
					MyApp.toast(msg);
				}
			}
		});
	}
	

	public void register() {
		String result = MyApp.http("/register_2", 
				Json.parse("username:" + get_text(R.id.tv_username),
						   "password:" + get_text(R.id.et_password),
						   "channel:" + MyApp.getChannelID(context), 
						   "device_id:" + SysAction.getDeviceID(this)),
				true, false);
			    MyApp.ui_handler.post(new Prunnable(result) {
			public void run() {
				dialog_hide();
				Json json = Json.parse("" + params[0]);
				if (json.num("code") == 0) {
					// The msg object of a successful reply becomes the logged-in user before the
					// screen closes.
					User.set_user(json.json_ok("msg"));
					finish();
				} else {
					String msg = json.str("msg", "不好意思，注册失败了！");
					MyApp.toast(msg);
				}
			}
		});
	}

	String CURR_TITLE = "设置密码";

	@Override
	public void onResume() {
		super.onResume();
		// CURR_TITLE, chosen in create, names the page for analytics, and onPause must end the
		// same name.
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
