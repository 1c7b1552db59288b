/*
 * Shows the server-computed breakdown of how a lucky number was derived, along with three lists of
 * purchase-time records around the reveal. create builds the layout, the help dialog, the
 * pull-to-refresh handler and three adapters. onstart fetches once if an url arrived in the
 * intent, and pull-down fetches again with force_refresh. Each reply lands in databand, which
 * fills the formula text views and rebuilds all three lists from the msg object.
 */
package com.gallatro.egou.activity;

import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;

/**
 * 计算详情
 */
public class LotteryCalculations extends BaseActivity {
	final static String CURR_TITLE = "计算详情";
	
	private ProgressBar    bar;
	/**
	 * Endpoint passed in through the intent; when it is empty, onstart loads nothing and the
	 * screen stays blank.
	 */
	private String         url = null;
	ListAdapter      adaptor_1	;
	ListAdapter      adaptor_2	;
	ListAdapter      adaptor_3	;
	@Override
	public void create() {
		layout(R.layout.lottery_calculations);
		url = intent.str("url");
		set_text(R.id.back_text,intent.str("title"));
		set_text(R.id.title, CURR_TITLE);
		show(R.id.action);
		TextView action_title = text_view(R.id.action_title);
		set_text(action_title, "计算方式");
		action_title.setTextSize(12f);
		// Tapping the title fires a "dialog_tip" action with a heading and the rule text. That
		// rule matches the formula databand later fills in: sum % price = mod_num, then mod_num +
		// 10000001 = luck_num. For example, a sum of 1000 and a price of 300 give 100, and a lucky
		// number of 10000101.
		onclick(action_title,context,"dialog_tip"
				,"幸运号码计算方式"
	  ,"1、取该商品最后购买时间前网站所有商品50条购买时间记录（限时揭晓商品取截止时间前网站所有商品50条购买时间记录）。\n\n"
	  + "2、时间按时、分、秒、毫秒依次排列组成一组数值。\n\n"
	  + "3、将这50组数值之和除以商品总需参与人次后取余数，余数加上10,000,001即为“幸运云购码”。");
		bar = (ProgressBar)find(R.id.pro_header);
		bar.setIndeterminate(true);
		pullScrollView = (PullToRefreshScrollView)find(R.id.pull_refresh_scrollview);
		pullScrollView.setFooterLoadingEmpty();
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				get_data(true);
			}
			// Pull-up does nothing, because the request carries no page number and so there is
			// nothing further to load.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
		// The three adapters bind the same four fields (date, num, uid, time) to their rows. They
		// differ only in the list view they feed and the item layout databand gives them.
		adaptor_1 = new ListAdapter(list_view(R.id.list_1)) {
			@Override
			public void update_view(BaseViewHolder holder) {
				holder.set_text(R.id.date    ,holder.str("date"));
				holder.set_text(R.id.num     ,holder.str("num"));
				holder.set_text(R.id.uid     ,holder.str("uid"));
				holder.set_text(R.id.time   , holder.str("time"));
			}
		};
		adaptor_2 = new ListAdapter(list_view(R.id.list_2)) {
			@Override
			public void update_view(BaseViewHolder holder) {
				holder.set_text(R.id.date    ,holder.str("date"));
				holder.set_text(R.id.num     ,holder.str("num"));
				holder.set_text(R.id.uid     ,holder.str("uid"));
				holder.set_text(R.id.time   , holder.str("time"));
			}
		};
		adaptor_3 = new ListAdapter(list_view(R.id.list_3)) {
			@Override
			public void update_view(BaseViewHolder holder) {
				holder.set_text(R.id.date    ,holder.str("date"));
				holder.set_text(R.id.num     ,holder.str("num"));
				holder.set_text(R.id.uid     ,holder.str("uid"));
				holder.set_text(R.id.time   , holder.str("time"));
			}
		};
	}

	@Override
	public void onstart() {
		if( !Str.isEmpty(url) ){
			// Records that onstart handled the first load itself; that first fetch uses
			// force_refresh false, unlike the pull-down path.
			onstart_no_call = true;
			get_data(false);
		}
	}
	private void get_data(boolean force_refresh){
		show(bar);
		// The request body is an empty Json; the reply is handled in databand.
		get_server_data(this.url,new Json(),force_refresh);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void databand(Json json) {
		hide(bar);
		// Stops the pull spinner whether this reply came from onstart or from a pull-down.
		pullScrollView.onRefreshComplete();
		Json msg = json.json_ok("msg");
		set_text(R.id.qiuhe        ,msg.str("sum"));
		set_text(R.id.yushu        ,msg.str("sum"));
		// These labels complete the on-screen equation: the price is the modulus and 10000001 is
		// the offset added to the remainder.
		set_text(R.id.jieguo_qiuhe," + 10000001 = " + msg.str("luck_num"));
		set_text(R.id.baifengbi," % " + msg.str("price"));
		set_text(R.id.yushuhe," = " + msg.str("mod_num"));
		set_text(R.id.jieguo_yushu,msg.str("mod_num"));
		show(R.id.suoming);
		show(R.id.sumjilu);
		// Each list is cleared before it is refilled, so a pull-down refresh replaces rows instead
		// of appending to them.
		adaptor_1.clear();
		for( Json j : msg.jarr("after_bos")){
			this.adaptor_1.add( new BaseViewHolder(R.layout.lottery_calculation_item_1,j));
		}
		adaptor_1.refresh();
		adaptor_2.clear();
		Json[] jsons = msg.jarr("center_bos");
		// The header uses the first center_bos record's date and time as the cutoff. When the
		// array is empty, the header keeps its layout text and list 2 stays empty.
		if(jsons.length>0){
			set_text(R.id.datetime,"截止揭晓时间" + jsons[0].str("date") + " " + jsons[0].str("time") 
																				+ "\n最后50条全站购买时间记录" );
			for( Json j : jsons){
				this.adaptor_2.add( new BaseViewHolder(R.layout.lottery_calculation_item_2,j));
			}
		}
		adaptor_2.refresh();
		adaptor_3.clear();
		// before_bos rows reuse item layout 1, like after_bos; only center_bos uses layout 2.
		for( Json j : msg.jarr("before_bos")){
			this.adaptor_3.add( new BaseViewHolder(R.layout.lottery_calculation_item_1,j));
		}
		adaptor_3.refresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(CURR_TITLE); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(CURR_TITLE); // 在 MobclickAgent.onPause 之前调用
		MobclickAgent.onPause(this);
	}

}
