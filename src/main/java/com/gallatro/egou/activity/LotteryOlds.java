/*
 * Pages through past reveals, loaded from the history url in the intent. get_data is the single
 * fetch path: page 1 resets the page counter and clears the adapter, while later pages append,
 * because databand only adds rows. The leftCount in each reply gates pull-up; at zero the user is
 * told there is nothing more, and the spinner is closed through the UI handler. Tapping a row
 * opens CommodityDetail, and tapping the avatar opens UserCenter for that uid.
 */
package com.gallatro.egou.activity;

import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

/**
 * 往期揭晓
 */
public class LotteryOlds extends BaseActivity {
	final static String CURR_TITLE = "往期揭晓";
	private ProgressBar bar;
	/**
	 * Remaining-record count from the last reply. It starts at 0, so pull-up loads nothing until a
	 * reply has arrived.
	 */
	private int leftCount = 0;
	/**
	 * Page last requested; get_data appends this field, not its page_no argument, to the url.
	 */
	private int page = 1;
	String url;

	@Override
	public void create() {
		layout(R.layout.app_list);
		set_text(R.id.back_text, "");
		set_text(R.id.title, CURR_TITLE);
		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		url = intent.str("history");
		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		adaptor = new ListAdapter(pullListView.getRefreshableView()) {
			@Override
			public void update_view(BaseViewHolder holder) {
				showImage(R.drawable.user, holder.str("head_picture"), holder.image_view(R.id.img));
				holder.set_text(R.id.tv_title, holder.str("title"));
				holder.set_text(R.id.tv_username, holder.str("username"));
				holder.set_text(R.id.tv_count, holder.str("count") + " 次");
				holder.set_text(R.id.tv_luck_num, holder.str("luck_num"));
				// The uid is captured in the listener as params[0], so each row's avatar opens its
				// own user.
				holder.onclick(R.id.img, new PclickListener(holder.str("uid")) {
					@Override
					public void onclick() {
						start_activity(UserCenter.class, Json.parse("uid:" + params[0]));
					}
				});
			}

			@Override
			public void onclick(BaseViewHolder holder) {
				start_activity(CommodityDetail.class,
						Json.parse("title:往期揭晓", "detail:" + holder.str("detail")));
			}
		};
		this.adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				get_data(true, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (leftCount > 0) {
					// Advancing before the call makes the request ask for the next page. For
					// example, after page 1 with leftCount 5, pull-up requests page 2.
					page++;
					get_data(true, page);
				} else {
					hide(bar);
					MyApp.toast("没有更多记录了");
					// onRefreshComplete is posted rather than called directly, so it runs after
					// this refresh callback has returned.
					MyApp.ui_handler.post(new Prunnable() {
						@Override
						public void run() {
							pullListView.onRefreshComplete();
						}
					});
				}
			}
		});
		adaptor.list.setDividerHeight(0);
	}

	@Override
	public void onstart() {
		if (!Str.isEmpty(url)) {
			get_data(false, 1);
			onstart_no_call = true;
		}
	}

	private void get_data(boolean force_refresh, int page_no) {
		show(bar);
		// Page 1 resets page and clears the rows, so a pull-down reload starts the list over
		// instead of appending.
		if (page_no == 1) {
			page = page_no;
			adaptor.clear();
		}
		// url must already hold a query string, since pageNo is joined with '&'.
		get_server_data(url + "&pageNo=" + page, new Json(), force_refresh);
	}

	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();
		Json msg = json.json_ok("msg");
		leftCount = msg.num("leftCount");
		for (Json j : msg.jarr("data")) {
			this.adaptor.add(new BaseViewHolder(R.layout.lottery_old_item, j));
		}
		adaptor.refresh_pos();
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
