/*
 * Loads and saves the mobile number of the recharge settings through /recharge_setting. The number
 * is fetched on the first start and again on pull-down, and databand puts it in et_mobile.
 * save_data checks it, posts user_id and mobile from a Pthread and handles the reply back on the
 * UI thread. user_id is read from MyApp.user once in create, so the fetch and the save use the
 * same id.
 */
package com.gallatro.egou.activity;

import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

//充值设置
public class RechargeSetup extends BaseActivity {
	final static String CURR_TITLE = "充值设置";

	String user_id;

	@Override
	public void create() {
		layout(R.layout.recharge_setup);

		set_text(R.id.back_text, "个人中心");
		set_text(R.id.title, CURR_TITLE);

		user_id = MyApp.user.str("id");

		pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
		pullScrollView.setFooterLoadingEmpty();
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				get_server_data("/recharge_setting" + "?user_id=" + user_id);
			}

			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});

		onclick(R.id.btn_submit, "save_data");
	}

	@Override
	public void onstart() {
		get_server_data("/recharge_setting" + "?user_id=" + user_id);
		// Set after the first fetch, so later starts, such as coming back from another screen,
		// keep what the user typed instead of reloading it.
		onstart_no_call = true;
	}

	@Override
	public void databand(Json json) {
		pullScrollView.onRefreshComplete();

		set_text(R.id.et_mobile, json.json_ok("msg").str("mobile"));
	}

	public void save_data() {
		// Trimmed so surrounding spaces neither fail the mobile check nor reach the server.
		final String mobile = get_text(R.id.et_mobile).trim();
		if (!Str.is_mobile(mobile)) {
			MyApp.toast("您输入的手机号码不合法！！！");
			return;
		}

		dialog_loading("正在提交中..", false);
		// The checked number goes in as params[0]; the server reply is passed to the UI-thread
		// Prunnable the same way.
		new Pthread(mobile) {
			public void run() {
				String result = MyApp.http("/recharge_setting", Json.parse(
						"user_id:" + user_id,
						"mobile:" + params[0]
				));
				MyApp.ui_handler.post(new Prunnable(result) {
					public void run() {
						dialog_hide();

						Json json = Json.parse(params[0] + "");
						// code 0 is success. Otherwise the server's msg is shown, or 保存失败！ when it
						// has none, and the screen stays open for another try.
						if (json.num("code") == 0) {
							MyApp.toast("保存成功");
							finish();
						} else {
							String msg = json.str("msg", "保存失败！");
							MyApp.toast(msg);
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
