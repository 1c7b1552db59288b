/*
 * Shows another user's profile with three paged lists: purchase records, winning records and shown
 * orders, switched by tabs. The start hook requests the profile for the intent's uid. databand
 * stores one list URL per tab and loads page 1 of all three. get_user_data fetches a page on a
 * worker thread and posts the parsed reply to list_data_band on the UI thread. Index 0, 1 and 2
 * ties together links, tab_tvs, tab_lists, the page counters and the lists. A one-second handler
 * counts down open_secs on purchase rows and reloads them once a draw time passes.
 */
package com.gallatro.egou.activity;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;
import com.gallatro.egou.common.User;

public class UserCenter extends BaseActivity
{
	static final String CURR_TITLE = "用户中心";
	private ProgressBar bar;
	
	/**
	 * tab_lists and tab_tvs are indexed like links and the idx argument of get_user_data (0
	 * purchases, 1 winnings, 2 shown orders), and tab_select walks both arrays in parallel.
	 */
	int[] tab_lists = {
			R.id.layout_buy,
			R.id.layout_lottery,
			R.id.layout_show
	};
	
	int[] tab_tvs = {
			R.id.tab_tv_1,
			R.id.tab_tv_2,
			R.id.tab_tv_3
	};
	
	int cur_tab_idx = 0;
	
	int color_red = MyApp.color(R.color.menu);
	int color_pale = MyApp.color(200, 200, 200);
	
	int uid = 0;
	
	/**
	 * Filled by databand from the profile reply; each URL gets "&pageNo=N" appended, so it is
	 * expected to carry a query string already.
	 */
	String links[] = { "", "", "" };
	
	/**
	 * Next page to request per list: reset to 1 by pull-down, raised by pull-up, and lowered again
	 * when a later page fails.
	 */
	int page_buy = 1;
	int page_lottery = 1;
	int page_show = 1;
	
	/**
	 * Set only from a page-1 purchase reply; while it is true the countdown handler does nothing.
	 */
	boolean is_buy_data_null = true;
	
	@Override
	public void create()
	{
		layout(R.layout.user_center);
		set_text(R.id.title, CURR_TITLE);
		bar = (ProgressBar)findViewById(R.id.pro_header);
		bar.setIndeterminate(true);
		// uid is sent as the query parameter of the profile request in get_data.
		uid = intent.num("uid");
		onclick(R.id.tab_1, "tab_select", 0);
		onclick(R.id.tab_2, "tab_select", 1);
		onclick(R.id.tab_3, "tab_select", 2);
		
		// The lists and adapters must exist before any reply arrives, since list_data_band and the
		// error branch of get_user_data use all three.
		into_buy();
		into_lottery();
		into_show();
	}

	@Override
	public void onstart()
	{
		get_data(false);
		onstart_no_call = true;
	}
	
	private void get_data(boolean force_refresh)
	{
		show(bar);
		get_server_data("/other_user_center?uid=" + uid, new Json(), force_refresh);
	}
	
	@Override
	public void databand(Json json)
	{
		hide(bar);
		json = json.json_ok("msg");
		
		set_text(R.id.tv_username, json.str("username"));
		Pfile.image_show_user_head(image_view(R.id.img_userhead), json.str("head_picture"));
		links[0] = json.str("bills_url");
		links[1] = json.str("winbills_url");
		links[2] = json.str("showbill_url");
		
		// Only the purchase fetch passes is_tab_select true, so tab 0 is selected when its first
		// page lands; the other two lists fill in behind it.
		get_user_data(0, true, 1);
		get_user_data(1, false, 1);
		get_user_data(2, false, 1);
	}
	
	
	public void get_user_data(final int idx, final boolean is_tab_select, final int page)
	{
		new Pthread(idx, is_tab_select, page) {
			public void run() {
				// params holds idx, is_tab_select and page in that order; the page is appended as
				// pageNo to the URL of that tab.
				String result = MyApp.http_get(links[(Integer)params[0]] + "&pageNo=" + params[2]);
				// The result is handed to the UI thread ahead of the other values, shifting them
				// by one: params[0] result, [1] idx, [2] is_tab_select, [3] page.
				MyApp.ui_handler.post(new Prunnable(result, params[0], params[1], params[2]) {public void run() {
					// Concatenating with "" turns a null result into the text "null" instead of
					// passing null to the parser.
					Json json = Json.parse("" + params[0]);
					int code = json.num("code");
					if (0 == code)
					{
						list_data_band(json.json("msg"), (Integer)params[1], (Integer)params[3]);
						if ((Boolean)params[2]) tab_select(cur_tab_idx);
					}
					else
					{
						// A failed page is asked for again by the next pull-up; all three pull
						// indicators are ended.
						if ((Integer)params[3] > 1)
						{
							if (0 == (Integer)params[1]) page_buy--;
							else if (1 == (Integer)params[1]) page_lottery--;
							else page_show--;
						}
						list_buy.onRefreshComplete();
						list_lottery.onRefreshComplete();
						list_show.onRefreshComplete();
					}
				}});
			};
		};
	}
	
	public void list_data_band(Json json, int idx, int page)
	{
		Json[] jsons = json.jarr("data");
		
		if (0 == idx)
		{
			// A leftCount above zero means more rows remain on the server; this flag decides
			// whether pull-up requests another page.
			is_buy_move = json.num("leftCount") > 0; 
			if (1 == page)
			{
				int count = jsons.length;
				// The tab label shows this page's rows plus leftCount, e.g. 10 rows and leftCount
				// 25 give "(35)".
				if (is_buy_move) count += json.num("leftCount");
				set_text(R.id.tab_tv_1, "抢单记录 (" + count + ")");
				// Page 1 replaces the list contents; later pages are appended below.
				adaptor_buy.clear();
				is_buy_data_null = 0 == jsons.length;
			}
			for (Json j : jsons) adaptor_buy.add(new BaseViewHolder(R.layout.buy_record_item_1, j));
			adaptor_buy.refresh_pos();
			list_buy.onRefreshComplete();
			// One countdown at a time: a reload restarts it.
			timeHandler.removeMessages(0);
			timeHandler.sendEmptyMessageDelayed(0, 1000);
		}
		else if (1 == idx)
		{
			is_lottery_move = json.num("leftCount") > 0; 
			if (1 == page)
			{
				int count = jsons.length;
				if (is_lottery_move) count += json.num("leftCount");
				set_text(R.id.tab_tv_2, "中奖记录 (" + count + ")");
				adaptor_lottery.clear();
			}
			for (Json j : jsons) adaptor_lottery.add(new BaseViewHolder(R.layout.lottery_record_item_1, j));
			adaptor_lottery.refresh_pos();
			list_lottery.onRefreshComplete();
		}
		else if (2 == idx)
		{
			is_show_move = json.num("leftCount") > 0; 
			if (1 == page)
			{
				int count = jsons.length;
				if (is_show_move) count += json.num("leftCount");
				set_text(R.id.tab_tv_3, "晒单记录 (" + count + ")");
				adaptor_show.clear();
			}
			for (Json j : jsons) adaptor_show.add(new BaseViewHolder(R.layout.commodity_show_list_item, j));
			adaptor_show.refresh_pos();
			list_show.onRefreshComplete();
		}
	}
	
	
	public void tab_select(int tab_idx)
	{
		cur_tab_idx = tab_idx;
		for (int i = 0; i < tab_tvs.length; ++i)
		{
			TextView tv = (TextView)findViewById(tab_tvs[i]);
			// The chosen tab gets red text, the underline background and its list shown; every
			// other tab gets pale text, no background and a hidden list.
			if (i == tab_idx)
			{
				tv.setTextColor(color_red);
				tv.setBackgroundResource(R.drawable.app_line_bottom_red);
				show(tab_lists[i]);
			}
			else
			{
				tv.setTextColor(color_pale);
				tv.setBackgroundDrawable(null);
				hide(tab_lists[i]);
			}
		}
	}
	
	
	
	PullToRefreshListView list_buy;
	ListAdapter adaptor_buy;
	boolean is_buy_move;
	private void into_buy()
	{
		list_buy = (PullToRefreshListView)findViewById(R.id.list_buy);
		adaptor_buy = new ListAdapter(list_buy.getRefreshableView()) {
			public void update_view(BaseViewHolder holder) {
				
				showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img));
				holder.set_text(R.id.tv_commodity_title, holder.str("title"));
				
				// Rows are recycled, so all three state layouts are hidden before the one matching
				// this row's status is shown.
				holder.hide(R.id.layout_buy);
				holder.hide(R.id.layout_wait);
				holder.hide(R.id.layout_lottery_users);
				
				if (1 == holder.num("status"))
				{
					holder.show(R.id.layout_buy);
					holder.set_text(R.id.tv_commodity_issue, "总需：" + holder.str("total") + "人次");
					holder.set_text(R.id.tv_already, holder.str("has") + "已参与");
					holder.set_text(R.id.tv_remaining, "剩余：" + holder.str("remaining"));
					holder.set_text(R.id.tv_man_count, holder.str("count"));
					int total = holder.num("total");
					int already = holder.num("has");
					// Progress is a percentage, e.g. 30 of 120 gives 25; the total > 0 check keeps
					// the division away from zero.
					if (total > 0 && already > 0)
					{
						((ProgressBar)holder.find(R.id.bar_commodity)).setProgress(already * 100 / total);
					}
					else if (0 == already)
					{
						((ProgressBar)holder.find(R.id.bar_commodity)).setProgress(0);
					}
					
					holder.onclick(R.id.btn_buy, new PclickListener(holder.str("to_pay")) {
						public void onclick()
						{
							// The request opens Buy when logged in, or Login with this request
							// carried as commodity_buy.
							Json commodity_buy = Json.parse("title:抢单记录", "pages:Detail", "go_bill:" + params[0]);
							
							if (User.isLogin())
							{
								start_activity(Buy.class, commodity_buy);
							}
							else
							{
								start_activity(Login.class, Json.parse("port:1", "commodity_buy:" + commodity_buy));
							}
						}
					});
				}
				else
				{
					Json winner = holder.json("winner");
					// A positive open_secs means the draw is pending; timeHandler lowers this
					// stored value in place each second.
					long seconds = holder.optLong("open_secs");
					if (seconds > 0)
					{
						holder.show(R.id.layout_wait);
						long mm, ss;
						// Seconds are shown as zero-padded minutes and seconds, e.g. 125 gives
						// "02:05".
						mm = seconds / 60;
						ss = seconds % 60;
						String m = "" + mm;
						String s = "" + ss;
						if (mm < 10) m = "0" + m;
						if (ss < 10) s = "0" + s;
						
						holder.set_text(R.id.tv_winner_id_2, winner.str("username"));
						holder.set_text(R.id.tv_luck_num_2, winner.str("luck_num"));
						holder.set_text(R.id.tv_participate_num, winner.str("count"));
						holder.set_text(R.id.tv_publish_time_2, "剩余 " + m + ":" + s);
					}
					else
					{
						holder.show(R.id.layout_lottery_users);
						holder.set_text(R.id.tv_total, "总需：" + holder.str("total") + "人次");
						holder.set_text(R.id.tv_winner_id, winner.str("username"));
						holder.set_text(R.id.tv_luck_num, winner.str("luck_num"));
						holder.set_text(R.id.tv_publish_time, winner.str("publish_time"));
						holder.set_text(R.id.tv_man_count_2, holder.str("count"));
					}
				}
				
				// The logistics icon appears only when bill_status equals the fixed status text.
				if ("中奖".equals(holder.str("bill_status")))
				{
					holder.show(R.id.ico_logistic);
				}
				else
				{
					holder.hide(R.id.ico_logistic);
				}
			}
			
			public void onclick(BaseViewHolder holder) {
				start_activity(CommodityDetail.class, Json.parse("title:用户中心", "detail:" + holder.str("detail")));
			};
		};
		adaptor_buy.view_text_tip_1 = R.layout.app_list_nodata_tip;
		adaptor_buy.list.setDividerHeight(1);
		list_buy.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page_buy = 1;
				get_user_data(0, false, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more rows, no request is made; the refresh end is posted 100 ms later
				// instead of being called inside the pull callback.
				if (!is_buy_move) {
					hide(bar);
					refreshView.postDelayed(new Runnable() {
						public void run(){ list_buy.onRefreshComplete(); }
					}, 100);
				} else {
					// page_buy is raised before the request; get_user_data lowers it again if that
					// page fails.
					page_buy++;
					get_user_data(0, false, page_buy);
				}
			}
		});
	}
	
	
	
	PullToRefreshListView list_lottery;
	ListAdapter adaptor_lottery;
	boolean is_lottery_move;
	private void into_lottery()
	{
		list_lottery = (PullToRefreshListView)findViewById(R.id.list_lottery);
		adaptor_lottery = new ListAdapter(list_lottery.getRefreshableView()) {
			public void update_view(BaseViewHolder holder) {
				showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img));
				holder.set_text(R.id.tv_title, holder.str("title"));
				holder.set_text(R.id.tv_total, "总需：" + holder.str("total") + "人次");
				holder.set_text(R.id.tv_lucky_num, holder.str("luck_num"));
				holder.set_text(R.id.tv_buy_count, "本期参与：" + holder.str("count") + "人次");
				holder.set_text(R.id.tv_time, "揭晓时间：" + holder.str("publish_time"));
				
				// The listener captures the row's lookup value, title, count (default "0") and
				// lucky number, and passes them to lookNums in that order.
				holder.onclick(R.id.tv_look_lucky_num, new PclickListener(holder.str("search_luck_nums"), holder.str("title"), holder.str("count", "0"), holder.str("luck_num")) {
					public void onclick() {
						lookNums((String)params[0], (String)params[1], (String)params[2], (String)params[3]);
					}
				});
			}
			
			public void onclick(BaseViewHolder holder) {
				start_activity(CommodityDetail.class, Json.parse("title:用户中心", "detail:" + holder.str("detail")));
			};
		};
		adaptor_lottery.view_text_tip_1 = R.layout.app_list_nodata_tip;
		list_lottery.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page_lottery = 1;
				get_user_data(1, false, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!is_lottery_move) {
					hide(bar);
					refreshView.postDelayed(new Runnable() {
						public void run(){ list_lottery.onRefreshComplete(); }
					}, 100);
				} else {
					page_lottery++;
					get_user_data(1, false, page_lottery);
				}
			}
		});
	}
	
	
	
	PullToRefreshListView list_show;
	ListAdapter adaptor_show;
	boolean is_show_move;
	private void into_show()
	{
		list_show = (PullToRefreshListView)findViewById(R.id.list_show);
		list_show.setFooterLoadingEmpty();
		adaptor_show = new ListAdapter(list_show.getRefreshableView()) {
			public void update_view(BaseViewHolder holder) {
				showImage(R.drawable.loading_bg, holder.str("image"), holder.image_view(R.id.img));
				holder.set_text(R.id.tv_item_show_title, holder.str("first_title"));
				holder.set_text(R.id.tv_item_show_point, holder.str("second_title"));
				holder.set_text(R.id.tv_item_show_time, holder.str("create_time"));
				holder.set_text(R.id.tv_item_show_detial, holder.str("content"));
			}
			
			public void onclick(BaseViewHolder holder) {
				start_activity(CommodityShowInfo.class, Json.parse("title:用户中心", "url:" + holder.str("detail")));
			}
		};
		adaptor_show.view_text_tip_1 = R.layout.app_list_nodata_tip;
		list_show.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page_show = 1;
				get_user_data(2, false, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (is_show_move)
				{
					page_show++;
					get_user_data(2, false, page_show);
				}
				else
				{
					hide(bar);
					// Unlike the other two lists, this one tells the user there are no more
					// records and ends the refresh through the UI handler.
					MyApp.toast("没有更多记录了");
					MyApp.ui_handler.post(new Prunnable(){ public void run() {
						list_show.onRefreshComplete();
					}});
				}
			}
		});
	};
	
	
	boolean is_back_key = false;
	
	@Override
	public void ondestroy()
	{
		super.ondestroy();
		// Drops a pending countdown tick so the handler stops touching the adapter after the
		// screen is destroyed.
		timeHandler.removeMessages(0);
	}
	
	boolean is_create = true;
	
	private Handler timeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // 时间更新
				// Runs for message 0, which list_data_band schedules one second after each
				// purchase page.
				if (!is_buy_data_null)
				{
					boolean isNeedCountTime = false;
					long time; 
					for (BaseViewHolder holder : adaptor_buy.items)
					{
						time = holder.optLong("open_secs");
						// Rows above 1 are decremented and keep the tick alive; a row at exactly 1
						// drops to 0 and starts a draw wait.
						if (time > 1)
						{
							isNeedCountTime = true;
							holder.set("open_secs", time - 1);
						}
						else if (1 == time)
						{
							holder.set("open_secs", time - 1);
							// 等待后端 开奖
							int timer = (int)(Math.random() * 9) + 5;
							new CountDownTimer(timer * 1000, 1000) {
								public void onTick(long millisUntilFinished) {}
								public void onFinish() {
				                	adaptor_buy.clear();
				                	get_user_data(0, false, 1);
								}
							}.start();
						}
					}
					adaptor_buy.notifyDataSetChanged();
					// The next tick is scheduled only while some row still had more than one
					// second left.
					if (isNeedCountTime) timeHandler.sendEmptyMessageDelayed(0, 1000);
				}
				break;
			default:
				break;
			}
		};
	};
	
}
