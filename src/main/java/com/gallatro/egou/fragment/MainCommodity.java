/*
 * Lists items for sale from the paged "/products" endpoint. It uses the same pull-to-refresh
 * paging as the announced list: page 1 on pull-down, and the next page on pull-up while leftCount
 * > 0. Each row shows the issue, the participant count, the remaining amount and a progress bar.
 * Tapping a row opens CommodityDetail with the row's "detail". A failed load swaps in a
 * tap-to-retry layout, which the static refresh_data can also trigger.
 */
package com.gallatro.egou.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.activity.CommodityDetail;
import com.gallatro.egou.common.BaseFragment;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

public class MainCommodity extends BaseFragment {
	/**
	 * Set in create so that the static refresh_data can reach the live fragment. It must not be
	 * called before create.
	 */
	private static MainCommodity instance;
	private ProgressBar bar;
	private int page = 1;
	ListAdapter adapter;
	boolean is_more = false;
	boolean is_first_load = true;
	int exec_count = 0;

	@Override
	public View create(LayoutInflater inflater) {
		view = inflater.inflate(R.layout.app_list,null);
		instance = this;
		set_text(R.id.title, "更多商品");
		hide(R.id.back);
		
		bar = (ProgressBar)view.findViewById(R.id.pro_header);
		bar.setIndeterminate(true);

		pullListView = (PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);

		adapter = new ListAdapter(pullListView.getRefreshableView()) {
			public void update_view(final BaseViewHolder holder) {
				holder.show(R.id.layout_commodity);
				showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img_commodity));
				holder.set_text(R.id.tv_commodity_title, holder.str("title"));
				holder.set_text(R.id.tv_commodity_issue, "抢单进度：第" + holder.str("issue") + "期");
                holder.set_text(R.id.tv_already, holder.str("already") + "已经参与");
                holder.set_text(R.id.tv_remaining, "剩余：" + holder.str("remaining"));
				// Progress is an integer percentage. For example, already 37 and total 200 give
				// 3700/200 = 18. If total is 0 or less while already is positive, the bar keeps
				// whatever value it had.
				int total = holder.num("total"), already = holder.num("already");
				if(total > 0 && already > 0) {
					((ProgressBar) holder.find(R.id.bar_commodity)).setProgress(already * 100 / total);
				} else if (already == 0){
					((ProgressBar) holder.find(R.id.bar_commodity)).setProgress(0);
				}
				// Tapping a row passes its "detail" value to CommodityDetail.
				holder.onclick(R.id.layout_item, new PclickListener(holder.str("detail")) {
					public void onclick() {
						start_activity(CommodityDetail.class, Json.parse(
								 "title:" + "更多商品"
								,"detail:" + params[0]
								));
					}
				});
			}
		};
		adapter.view_text_tip_1 = R.layout.app_list_nodata_tip;
		adapter.list.setDividerHeight(1);
		
		//refresh
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				get_data(true, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more pages, the refresh indicator is closed after 100 ms and no request
				// is made. The toast appears from the third such pull onward, until the next
				// response resets exec_count.
				if(!is_more) {
					bar.setVisibility(View.GONE);

					refreshView.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullListView.onRefreshComplete();
						}
					}, 100);
					
					exec_count = exec_count + 1;
					if(exec_count > 2)
						MyApp.toast("没有更多的数据了");
				} else {
					// The page number is raised before the request, so the next pull-up continues
					// from this one.
					page = page + 1;
					get_data(true, page);
				}
			}
		});
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if(is_first_load) {
			is_first_load = false;
			get_data(false, 1);
		}
	}
	
	/**
	 * Page 1 resets paging and empties the adapter before the request. Later pages are added after
	 * the existing rows.
	 */
	private void get_data(boolean force_refresh, int page_no){
		show(bar);
		if(page_no == 1){
			page = page_no;
			adapter.clear();
		}
		
		String action = "/products?pageNo="+page_no;
		get_server_data(action, new Json(), force_refresh);
	}

	@Override
	public void databand(Json json) {
		bar.setVisibility(View.GONE);
		pullListView.onRefreshComplete();
		exec_count = 0;
		json = json.json_ok("msg");
		// A positive leftCount allows the next pull-up to request another page.
		is_more = json.num("leftCount") > 0;

		Json[] jsons = json.jarr("data");
		for(Json j : jsons){
			adapter.add(new BaseViewHolder(R.layout.commodity_item, j));
		}
		adapter.refresh_pos();
	}

	@Override
	public void load_data_err(String result) {
		hide(bar);
		show(R.id.layout_refresh);
		hide(R.id.pull_refresh_list);
		onclick(R.id.layout_refresh, new PclickListener() {
			public void onclick() {
				hide(R.id.layout_refresh);
				show(R.id.pull_refresh_list);
				get_data(true, 1);
			}
		});
	}
	/**
	 * Does anything only while the retry layout is showing. In that case it restores the list and
	 * reloads page 1.
	 */
	public static void refresh_data(){
		if(instance.find(R.id.layout_refresh).getVisibility() == View.VISIBLE) {
			instance.hide(R.id.layout_refresh);
			instance.show(R.id.pull_refresh_list);
			instance.get_data(true, 1);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("更多商品");
		MyApp.log("onResume:更多商品");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("更多商品");
	}
}
