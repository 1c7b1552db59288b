/*
 * Shows recently drawn items from the paged "/new_publish" endpoint in a pull-to-refresh list.
 * Pulling down reloads page 1. Pulling up asks for the next page while the last response reported
 * leftCount > 0. databand appends rows and starts timeHandler, which counts every item's open_secs
 * down once per second. When an item reaches its last second, a 2-second timer reloads page 1.
 * After a failed load, a tap-to-retry layout replaces the list, and refresh_data can trigger that
 * retry from outside.
 */
package com.gallatro.egou.fragment;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.gallatro.egou.activity.CommodityDetail;
import com.gallatro.egou.common.BaseFragment;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

public class MainAnnounced extends BaseFragment {
	/**
	 * Holds the most recently created fragment so the static refresh_data can reach it.
	 * refresh_data therefore needs create to have run first.
	 */
	private static MainAnnounced instance;
	private ProgressBar bar;
	/**
	 * The last page requested. get_data resets it to 1 for page 1, and each pull-up raises it by
	 * one.
	 */
	private int page = 1;
	ListAdapter adapter;
	boolean is_more = false;
	/**
	 * Stays true until a response brings at least one row. The countdown handler does nothing
	 * while it is true.
	 */
	boolean is_data_null = true;
	boolean is_first_load = true;
	/**
	 * Counts pull-ups made while no more pages exist. Every response resets it to 0.
	 */
	int exec_count = 0;

	@Override
	public View create(LayoutInflater inflater) {
		view = inflater.inflate(R.layout.app_list,null);
		instance = this;
		set_text(R.id.title, "最新揭晓");
		hide(R.id.back);
		
		bar = (ProgressBar)view.findViewById(R.id.pro_header);
		bar.setIndeterminate(true);

		pullListView = (PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);

		adapter = new ListAdapter(pullListView.getRefreshableView()) {
			public void update_view(final BaseViewHolder holder) {
				holder.show(R.id.layout_announced);
				showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img_commodity));
				holder.set_text(R.id.tv_commodity_title, holder.str("title"));
				holder.set_text(R.id.tv_winner_id, holder.str("username"));
				holder.set_text(R.id.tv_luck_num, holder.str("luck_num"));
				holder.set_text(R.id.tv_participate_num, holder.str("num")+"次");
				showPublishTime(holder);
				// The row's "next_isssue" value becomes the "detail" passed to CommodityDetail.
				holder.onclick(R.id.layout_item, new PclickListener(holder.str("next_isssue")) {
					public void onclick() {
						start_activity(CommodityDetail.class, Json.parse(
								"title:" + "最新揭晓"
								,"detail:" + params[0])
								);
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
				// With no more pages, the refresh indicator is closed after a short delay instead
				// of loading. The first two such pulls are silent, and the third and later ones
				// show the toast.
				if(!is_more) {
					hide(bar);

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
	 * Asking for page 1 resets page and empties the adapter before the request, so a pull-down
	 * replaces the list; higher pages append. force_refresh is passed on to get_server_data.
	 */
	private void get_data(boolean force_refresh, int page_no){
		show(bar);
		if(page_no == 1){
			page = page_no;
			adapter.clear();
		}
		
		String action = "/new_publish?pageNo="+page_no;
		get_server_data(action, new Json(), force_refresh);
	}

	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();
		exec_count = 0;
		json = json.json_ok("msg");
		// For example, a response with leftCount 0 makes the next pull-up take the "no more data"
		// branch.
		is_more = json.num("leftCount") > 0;

		Json[] jsons = json.jarr("data");
		// is_data_null is re-checked only while it is still true. The first response with rows
		// clears the adapter before adding them, and from then on the flag stays false.
		if(is_data_null){
			is_data_null = jsons.length == 0;
			if(!is_data_null)
				adapter.clear();
		}
		for(Json j : jsons){
			adapter.add(new BaseViewHolder(R.layout.commodity_item, j));
		}
		adapter.refresh_pos();
		
		// Starts the once-per-second countdown of open_secs (one at a time: a reload restarts it).
		timeHandler.removeMessages(0);
		timeHandler.sendEmptyMessageDelayed(0, 1000);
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
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * ticks run on that thread.
	 */
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// counts down "open_secs" of each item once per second
				case 0:
					// Each tick lowers every open_secs above 1 by one, and re-posts itself if any
					// item was lowered. An item at 1 is set to 0, cancels the pending tick and
					// starts a 2-second timer whose onFinish reloads page 1. The flag is reset for
					// that item, so ticking continues only if a later item in the list is still
					// above 1.
					if (!is_data_null) {
						boolean isNeedCountTime = false;
						for (BaseViewHolder holder : adapter.items) {
							long time = holder.optLong("open_secs");
							if (time > 1) {
								isNeedCountTime = true;
								holder.set("open_secs", time - 1);
							}else if (time == 1) {
								isNeedCountTime = false;
								timeHandler.removeMessages(0);
								CountDownTimer cdt = new CountDownTimer(2000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										adapter.clear();
										get_data(true, 1);
									}
								};
								holder.set("open_secs", time - 1);
								cdt.start();
							}
						}

						// Redrawing the rows makes showPublishTime read the new open_secs values.
						adapter.notifyDataSetChanged();

						if (isNeedCountTime){
							timeHandler.sendEmptyMessageDelayed(0, 1000);
						}
					}
					break;
			}
		}
	};

	/**
	 * Formats a positive open_secs as zero-padded minutes and seconds. For example, 125 gives
	 * 125/60 = 2 and 125%60 = 5, shown as "02:05" in red. Values of 100 minutes or more show more
	 * digits. At 0, or with no value, the row shows publish_time in grey.
	 */
	public void showPublishTime(BaseViewHolder holder){
		TextView tv_publish_time = holder.text_view(R.id.tv_publish_time);
		long seconds = holder.optLong("open_secs");
		
		if(seconds > 0){
			long mm =  seconds/60;
			long ss =  seconds%60;
			String m = mm+"";
			String s = ss+"";
			if(mm<10){
				m = "0"+mm;
			}
			if(ss<10){
				s = "0"+ss;
			}
			tv_publish_time.setText("剩余 "+m+":"+s);
			tv_publish_time.setTextColor(android.graphics.Color.RED);
		}else{
			tv_publish_time.setText(holder.str("publish_time"));
			tv_publish_time.setTextColor(color_616161);
		}
	}
	public interface on_refresh_data {
	    void refresh_data();
    }

	/**
	 * Resolved through MyApp.color when the fragment is constructed.
	 */
	int color_616161 = MyApp.color(R.color.the_public_616161);

	/**
	 * Acts only while the retry layout is visible, that is, after load_data_err. In that case it
	 * swaps back to the list and reloads page 1. Otherwise it does nothing.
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
		// onPageStart here and onPageEnd in onPause use the same page name, so the analytics
		// record this screen as one page visit.
		MobclickAgent.onPageStart("最新揭晓");
		MyApp.log("onResume:最新揭晓");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("最新揭晓");
	}
}
