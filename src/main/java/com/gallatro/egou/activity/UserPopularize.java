/*
 * Shows the signed-in user's name, balance, score and head picture, links to the recharge,
 * exchange, share and income screens, and runs the daily sign-in. everyday_sign calls /sign_in on
 * a Pthread and posts the reply to the UI thread. There the reply updates the score label and the
 * stored user.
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
import com.gallatro.egou.common.User;
import com.gallatro.egou.common.Pfile;

public class UserPopularize extends BaseActivity{
	static final String CURR_TITLE="我的推广";

	@Override
	public void create() {
		layout(R.layout.user_popularize);
		set_text(R.id.title, CURR_TITLE);
		set_text(R.id.back_text, intent.str("title","个人中心"));
		
		show(R.id.layout_user_info);
		hide(R.id.tv_login_tip);
		set_text(R.id.tv_username, MyApp.user.str("username"));
		set_text(R.id.tv_balance, "抢币："+MyApp.user.str("balance"));
		set_text(R.id.tv_score, "积分："+MyApp.user.str("score"));
		Pfile.image_show_user_head(image_view(R.id.img_userhead), MyApp.user.str("head_picture"));
		
		// UserPShare and UserPProfit show the passed title as their back text.
		onclick(R.id.btn_recharge,Recharge.class,Json.parse("title:"+CURR_TITLE));
		onclick(R.id.btn_exchange,Exchange.class,Json.parse("title:"+CURR_TITLE));
		onclick(R.id.btn_share,UserPShare.class,Json.parse("title:"+CURR_TITLE));
		onclick(R.id.btn_profit,UserPProfit.class,Json.parse("title:"+CURR_TITLE));
		onclick(R.id.btn_sign,context,"everyday_sign");
		onclick(R.id.btn_to_alipay,Exchange.class);
	}

	
	@Override
	public void onstart() {
		// Balance and score are read from MyApp.user again on each start, so values stored since
		// create are shown.
		set_text(R.id.tv_balance, "抢币："+MyApp.user.str("balance"));
		set_text(R.id.tv_score, "积分："+MyApp.user.str("score"));
	}


	public void everyday_sign(){
		dialog_loading("正在签到中..",false);
		new Pthread(){
			@Override
			public void run() {
				String result = MyApp.http_get("/sign_in");
				MyApp.ui_handler.post(new Prunnable(result){
					@Override
					public void run() {
						dialog_hide();
						String result=""+params[0];
						Json json=Json.parse(result);
						// An empty reply body counts as a successful sign-in, the same as a code
						// of 0.
						if((Str.isEmpty(result)||json.num("code")==0)){
							MyApp.toast(json.str("msg","签到成功"));
							// The score label and the stored user change only when the reply's score
							// value is above -1.
							if(json.num("score")>-1){
								set_text(R.id.tv_score,"积分："+json.str("score"));
								// The new score goes into MyApp.user and is stored through
								// User.set_user, so the next onstart shows it.
								User.set_user(MyApp.user.set("score",json.num("score")));
							}
						}else{
							MyApp.toast(json.str("msg","签到失败"));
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
