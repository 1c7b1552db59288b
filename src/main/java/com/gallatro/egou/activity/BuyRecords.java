/*
 * Shows the purchase records returned by /show_bill_records as a pull-to-refresh list with three
 * filter tabs. Each load asks for page 1 only. databand turns the returned msg.data array into
 * view holders cached in holder_all, and tab_select copies the holders that match the current tab
 * into the adapter. Switching tabs only refilters that cache without a new request, while a
 * pull-down forces a fresh load.
 */
package com.gallatro.egou.activity;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

import java.util.ArrayList;

public class BuyRecords extends BaseActivity{
	static final String CURR_TITLE = "抢单记录";

	private ProgressBar bar;
	boolean is_get_codeing = false;

	/**
	 * Tab label views in tab order. Index i here matches the tab_idx passed to tab_select, so this
	 * order must stay in step with the tab_1..tab_3 bindings in create.
	 */
	int[] tab_tvs = {R.id.tab_tv_1, R.id.tab_tv_2, R.id.tab_tv_3};
	int cur_tab_idx = 0;
	int color_red = MyApp.color(R.color.menu);
	int color_pale = MyApp.color(200, 200, 200);
	/**
	 * Unfiltered holders from the last load. It is cleared on both success and failure, so a
	 * failed load shows an empty list rather than stale rows.
	 */
	ArrayList<BaseViewHolder> holder_all = new ArrayList<>();

	@Override
	public void create() {
		layout(R.layout.buy_records);
		
		set_text(R.id.back_text, "个人中心");
		set_text(R.id.title, CURR_TITLE);

		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);

		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		adaptor = new ListAdapter(pullListView.getRefreshableView()) {
			@Override
			public void update_view(final BaseViewHolder holder) {
				showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img));
				holder.set_text(R.id.tv_title, holder.str("title"));
				holder.set_text(R.id.tv_time, "揭晓时间：" + holder.str("publish_time"));
				// The parameters are captured when the row is bound, so a click passes that row's
				// lookup link, title and participation count, with the count defaulting to "0".
				holder.onclick(R.id.tv_look_lucky_num, new PclickListener(holder.str("search_luck_nums"), holder.str("title"), holder.str("num", "0")) {
					@Override
					public void onclick() {
						lookNums((String)params[0], (String)params[1], (String)params[2], "");
					}
				});

				holder.set_text(R.id.tv_lucky_title, "我参与的次数:");
				holder.set_text(R.id.tv_lucky_num, holder.str("num", "0") + "次");
				
				// A row with status 0 and nothing remaining shows its publish time. Any other row,
				// e.g. status 1 with 12 remaining, shows the remaining count "12" instead.
				int remaining = holder.num("remaining");
				if (holder.num("status") == 0 && remaining == 0) {
					holder.hide(R.id.layout_remaining);
					holder.show(R.id.tv_publish_time);
					holder.set_text(R.id.tv_publish_time, holder.str("publish_time"));
				}
				else {
					holder.hide(R.id.tv_publish_time);
					holder.show(R.id.layout_remaining);
					holder.set_text(R.id.tv_remaining, "" + remaining);
				}
				
				if ("中奖".equals(holder.str("bill_status"))) {
					holder.show(R.id.ico_logistic);
				} else {
					holder.hide(R.id.ico_logistic);
				}
			}

			//
			// 点击列表项
			//
			@Override
			public void onclick(BaseViewHolder holder) {
				// CommodityDetail reads detail as the URL it loads and title as its back-button
				// text.
				start_activity(CommodityDetail.class, Json.parse("title:" + CURR_TITLE, "detail:"+holder.str("detail")));
			}
		};
		// Layout shown when the adapter has no rows, e.g. after a failed load or when a tab
		// filters out every record.
		adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		pullListView.setFooterLoadingEmpty();

		//
		// handle pull event
		//
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				get_data(true);
			}

			// Only page 1 is ever requested, so pull-up loads nothing further.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { }
		});

		//
		// tabs
		//
		onclick(R.id.tab_1, "tab_select", 0);
		// Each tab passes its index to tab_select, which is referenced by name here, so the
		// indices must match the order of tab_tvs.
		onclick(R.id.tab_2, "tab_select", 1);
		onclick(R.id.tab_3, "tab_select", 2);
	}

	@Override
	public void onstart() {
		get_data(false);
		onstart_no_call = true;
	}

	//
	// listener databand 事件
	//
	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();

		Json[] jsons = json.json_ok("msg").jarr("data");
		holder_all.clear();
		for (Json j : jsons) {
			holder_all.add(new BaseViewHolder(R.layout.buy_record_item, j));
		}
		// Re-applies the tab that was selected, so a refresh keeps the same filter.
		tab_select(cur_tab_idx);
	}

	//
	// load data failed
	//
	@Override
	public void load_data_err(String result) {
		hide(bar);
		pullListView.onRefreshComplete();
		holder_all.clear();
		tab_select(cur_tab_idx);
	}

	//
	// 请求抢单记录
	//
	private void get_data(boolean force_refresh) {
		show(bar);
		// Always page 1 with isWinner=0, and force_refresh is passed through to get_server_data.
		get_server_data("/show_bill_records?isWinner=0&pageNo=1", new Json(), force_refresh);
	}

	/**
	 * 切换标签，并按状态筛选列表
	 */
	public void tab_select(int tab_idx) {
		cur_tab_idx = tab_idx;
		
		for (int i = 0; i < tab_tvs.length; i ++) {
			TextView tv = text_view(tab_tvs[i]);
			if (i == tab_idx) {
				tv.setTextColor(color_red);
				tv.setBackgroundResource(R.drawable.app_line_bottom_red);
			}
			else {
				tv.setTextColor(color_pale);
				tv.setBackgroundDrawable(null);
			}
		}
		// The adapter is rebuilt from holder_all on every call. Tab 0 keeps every holder, tab 1
		// only status 1 and tab 2 only status 0, so a record with any other status appears only
		// under tab 0.
		adaptor.clear();
		for (BaseViewHolder holder : holder_all) {
			if (tab_idx == 0 
				|| (holder.num("status") == 1 && tab_idx == 1 )
				|| (holder.num("status") == 0 && tab_idx == 2 ) ) 
				adaptor.add(holder);
		}
		adaptor.refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start and end are paired across onResume and onPause, using CURR_TITLE as
		// the page name.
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
