/*
 * Static screen that shows the buy_rule layout with its title and reports page start, end, resume
 * and pause to Umeng analytics.
 */
package com.gallatro.egou.activity;

import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;

public class BuyRule extends BaseActivity{
	static final String CURR_TITLE = "开奖规则";

	@Override
	public void create() {
		layout(R.layout.buy_rule);
		
		set_text(R.id.back_text, getString(R.string.app_name));
		set_text(R.id.title, CURR_TITLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name started here must match the one ended in onPause.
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
