/*
 * Displays one prize item loaded from the URL passed as the detail extra: a photo gallery with
 * focus dots, participation counts, the latest winner or a draw countdown, and a paged list of
 * participants. get_data requests the detail, and databand fills each section and then starts
 * get_bill_users, which fetches participant pages off the UI thread and appends them on it.
 * Pull-down reloads the detail, and pull-up asks for the next participant page while
 * is_move_bill_users is true. A broadcast on DETAIL_ACTION carrying code 0 closes the screen.
 */
package com.gallatro.egou.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.User;
import com.gallatro.egou.widget.MyGallery;

public class CommodityDetail extends BaseActivity{
	String CURR_TITLE = "奖品详情";

	ProgressBar bar = null;
	MyGallery banner_gallery = null;
	LinearLayout banner_focus_view = null;
	/**
	 * True until the first response arrives. databand builds the gallery only then, and onstart
	 * uses this flag to choose between a first load and just rebinding the buy buttons.
	 */
	boolean is_gallery = true;
	private int banner_count = 0;
	int banner_back_focus_idx = 0; /** 当前选中banner */
	Drawable banner_focus_draw;
	Drawable banner_unfocus_draw;
	ListAdapter banner_adapter;
	LotteryCount lottery;
	LinearLayout layout_bill_users;
	String url_bill_users;
	/**
	 * Participant page last requested. Each detail load resets it to 1, a pull-up raises it, and
	 * it is lowered again if that page fails.
	 */
	int page_bill_users = 1;
	/**
	 * Set from the server's leftCount after each page. It stays false until the first page
	 * arrives, so an early pull-up only reports that there are no more records.
	 */
	boolean is_move_bill_users = false;
	String url;
	String newest_issue_url;
	/**
	 * Bill value from the last detail response, forwarded to the Buy screen. It is null until the
	 * first databand.
	 */
	String go_bill;
	/**
	 * Request code that routes Buy results back to onactivityresult.
	 */
	private static final int GO_BUY_RETURN = 1;
	
	@Override
	public void create() {
		layout(R.layout.commodity_detail);

		url = intent.str("detail");
		set_text(R.id.back_text, intent.str("title", "首页"));
		set_text(R.id.title, CURR_TITLE);

		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		layout_bill_users = linear_layout(R.id.layout_bill_users);

		//
		// handle pull event
		//
		pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				get_data(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Another page is fetched only when the last response reported leftCount above
				// zero. Otherwise a toast is shown and the refresh indicator is closed through a
				// post to the UI handler.
				if (is_move_bill_users) {
					page_bill_users ++;
					get_bill_users();
				}
				else {
					hide(bar);
					MyApp.toast("没有更多记录了");
					MyApp.ui_handler.post(new Prunnable() {
						@Override
						public void run() {
							pullScrollView.onRefreshComplete();
						}
					});
				}
			}
		});

		// banner gallery
		banner_adapter = new ListAdapter(null) {
			// width is initialised before height, which depends on it; e.g. a screen 720 pixels
			// wide gives banners 380 pixels tall.
			public int width = MyApp.screen_width;
			private int height = getBannerHeight(width);
			
			//
			// 更新item
			//
			@Override
			public void update_view(BaseViewHolder holder) {
				ImageView imageView = holder.image_view(R.id.img);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				showImage(R.drawable.loading_bg_2, holder.str("thumb"), imageView);
			}
		};
		banner_gallery = (MyGallery) find(R.id.banner_gallery);
		banner_gallery.setFocusable(true);
		// Gallery selection drives the focus dots; setBannerFocus maps the index to a dot.
		banner_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int selIndex, long id) {
				setBannerFocus(selIndex);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		banner_focus_view = linear_layout(R.id.banner_focus);
		
		// banner public variable
		banner_focus_draw = getResources().getDrawable(R.drawable.fra_recom_ic_focus_select);
		banner_unfocus_draw = getResources().getDrawable(R.drawable.fra_recom_ic_focus);
		
		// register receive BroadcastService response with data
		IntentFilter filter = new IntentFilter();
		filter.addAction(DETAIL_ACTION);
		// Paired with unregisterReceiver in ondestroy.
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onstart() {
		log("onstart:" + intent);
		// After the first response, returning to this screen only rebinds the buy buttons, since
		// they depend on whether the user is logged in.
		if (is_gallery) {
			get_data(false);
		}
		else {
			bandCommodityBuyButton();
		}
	}

	@Override
	public void onactivityresult(int requestCode, Intent data) {
		// Buy asks for a reload by returning ag_load "true". With no newer issue the same detail
		// is fetched again; otherwise the newer issue opens as a new detail screen.
		if (requestCode == GO_BUY_RETURN) {
			String ag_load = data.getStringExtra("ag_load");
			if (!Str.isEmpty(ag_load) && "true".equals(ag_load)) {
				if (Str.isEmpty(newest_issue_url)) {
					get_data(false);
				}
				else {
					start_activity(CommodityDetail.class, Json.parse("title:" + "往期", "detail:"+newest_issue_url));
				}
			}
		}
	}

	//
	// 请求商品详情
	//
	private void get_data(boolean force_refresh) {
		show(bar);
		get_server_data(url, new Json(), force_refresh);
	}

	//
	// listener databand 事件
	//
	@Override
	public void databand(Json json) {
		hide(bar);
		pullScrollView.onRefreshComplete();
		
		Json msg = json.json_ok("msg");
		Json product = msg.json_ok("product");
		if (is_gallery) { // only update for the first data received
			is_gallery = false;
			
			// Photos in later refreshes are ignored, so the gallery and its dots are never
			// duplicated.
			String[] photos = product.sarr("photos");
			banner_count = photos.length;
			for (String thumb: photos) {
				banner_adapter.add(new BaseViewHolder(R.layout.banner_image, Json.parse("thumb:"+thumb)));
			}
			bandBannerAdapter();
		}
		
		//第一部分
		set_text(R.id.tv_detail_center_title, product.str("title"));

		int total = product.num("total");
		int already = product.num("already");
		set_text(R.id.tv_ll_detail_center_person, "总共需要：" + total);
		set_text(R.id.tv_ll_detail_center_need, "已经参与：" + already);
		set_text(R.id.tv_ll_detail_center_num, "剩余："+ (total - already));
		
		ProgressBar commodity_bar = (ProgressBar) findViewById(R.id.bar_detail_center);
		// Integer percentage, e.g. 50 of 200 gives 25. When total is 0 and already is positive,
		// the bar keeps its previous value.
		if(total > 0 && already > 0) {
			commodity_bar.setProgress(already * 100 / total);
		} else if(already == 0) {
			commodity_bar.setProgress(0);
		}
		
		
		//第二部分
		Json user = msg.json_ok("user");
		// The literal text "null" is treated like an empty picture and keeps the default avatar.
		if (!Str.isEmpty(user.str("head_picture")) && !"null".equals(user.str("head_picture"))) {
			showImage(R.drawable.user, user.str("head_picture"), image_view(R.id.iv_newest_center_user), 30);
		}
		// Links to the winner's profile are bound only for a positive uid.
		if(user.num("uid") > 0) {
			onclick(R.id.tv_newest_center_zhong, UserCenter.class, Json.parse("uid:"+user.str("uid")));
			onclick(R.id.iv_newest_center_user, UserCenter.class, Json.parse("uid:"+user.str("uid")));
		}
		set_text(R.id.tv_newest_center_zhong, user.str("username"));
		set_text(R.id.tv_newest_center_id, user.str("count") + " 次");
		set_text(R.id.tv_newest_center_canyu, user.str("create_time"));
		set_text(R.id.tv_newest_center_jiexiao, user.str("publish_time"));
		
		
		set_text(R.id.tv_commodity_show, "商品晒单(" + msg.str("showbill_count", "0") + ")");
		
		// open_secs is the time until the draw in seconds; 90 becomes 90000 ms and a 90-second
		// countdown, while 0 means the draw has taken place.
		long millis = user.optLong("open_secs") * 1000L;
		TextView luck = text_view(R.id.tv_ll_newest_center_num);
		// The earlier countdown is cancelled so that a refresh never leaves two timers writing to
		// the same view.
		if (lottery != null)
			lottery.cancel();
		lottery = new LotteryCount(millis, luck, user.str("luck_num")); 
		// Drawn: show the lucky number plus the lookup and calculation buttons, and cancel the new
		// timer without starting it. Pending: hide those buttons and start the countdown.
		if (millis == 0) {
			show(R.id.btn_look_num);
			onclick(R.id.btn_look_num, context, "lookNums", 
					user.str("search_luck_nums"), product.str("title"), user.str("count"), user.str("luck_num"));
			show(R.id.sq_jx);
			hide(R.id.jj_jx);
			
			show(R.id.btn_ll_newest_center_num);
			luck.setText(user.str("luck_num"));
			lottery.cancel();
			onclick(R.id.btn_ll_newest_center_num, LotteryCalculations.class, 
					Json.parse("title:"+CURR_TITLE, "url:"+user.str("show_compute_panel")));
		} else {
			show(R.id.jj_jx);
			hide(R.id.sq_jx);
			
			hide(R.id.btn_look_num);
			hide(R.id.btn_ll_newest_center_num);
			lottery.start();
		}
		
		// A compute_version of 0 hides the calculation button even after the draw.
		if (user.num("compute_version") == 0)
			hide(R.id.btn_ll_newest_center_num);

		//第三部分 
		
		url_bill_users = msg.str("bills");
		onclick(R.id.layout_bill_records, BillRecords.class,
				Json.parse("title:"+CURR_TITLE, "bills:" + msg.str("bills"), "bills_title:"+msg.str("bills_title")));

		
		//第四部分
		onclick(R.id.layout_old_lottery, LotteryOlds.class, 
				Json.parse("title:"+CURR_TITLE, "history:" + msg.str("history_win_bills")));
		onclick(R.id.layout_commodity_show, CommodityShowList.class, 
				Json.parse("title:"+CURR_TITLE, "show_showbill:"+msg.str("show_showbill")));
		
		set_text(R.id.tv_newest_issue_title, msg.str("newest__issue__title"));
		newest_issue_url = msg.str("newest_issue");
		
		// With no newer issue, the buy button and the progress block are shown. Otherwise the
		// newer issue title links to its own detail screen, and go_btn_2 replaces the progress
		// block.
		if (Str.isEmpty(newest_issue_url)) {
			show(R.id.go_btn_1);
			show(R.id.layout_buy_progress);
		} else {
			onclick(R.id.tv_newest_issue_title, CommodityDetail.class,
					Json.parse("title:"+"往期", "detail:"+newest_issue_url));
			show(R.id.go_btn_2);
			hide(R.id.layout_buy_progress);
		}
		
		go_bill = msg.str("go_bill");
		bandCommodityBuyButton();
		
		// Each detail load restarts the participant list at page 1, which clears the old rows.
		page_bill_users = 1;
		get_bill_users();
	}

	private void bandCommodityBuyButton() {
		// 参与登陆
		Json commodity_buy = Json.parse("title:" + CURR_TITLE,
				"pages:Detail",
				"go_bill:" + go_bill);
		// When logged in, the buttons open Buy for a result. Otherwise they open Login with port 1
		// and the Buy parameters nested under commodity_buy.
		if (User.isLogin()) {
			onclick_for_result(R.id.btn_detail_go, Buy.class, GO_BUY_RETURN, commodity_buy);
			onclick_for_result(R.id.btn_newest_go, Buy.class, GO_BUY_RETURN, commodity_buy);
		} else {
			Json login = Json.parse("port:1", "commodity_buy:" + commodity_buy);
			onclick(R.id.btn_detail_go, Login.class, login);
			onclick(R.id.btn_newest_go, Login.class, login);	
		}
	}

	/** banner adapter and banner focus view */
	private void bandBannerAdapter() {
		// Dot views get the ids 0..banner_count-1 so that setBannerFocus can find them by index.
		// With no photos, the gallery gets no adapter and no dots.
		if (banner_count > 0) {
			banner_gallery.setAdapter(banner_adapter);
			for (int i = 0; i < banner_count; i++) {
				ImageView focus_view = new ImageView(context);
				focus_view.setId(i);
				focus_view.setScaleType(ImageView.ScaleType.FIT_XY);
				focus_view.setLayoutParams(new LinearLayout.LayoutParams(24, 24));
				focus_view.setPadding(5, 5, 5, 5);
				focus_view.setImageResource(R.drawable.fra_recom_ic_focus);
				banner_focus_view.addView(focus_view);
			}
			
			banner_adapter.refresh();
		}
	}

	/**
	 * 按屏幕宽度取banner高度
	 */
	private int getBannerHeight(int width) {
		int height = 0;
		// Screens 1080 or more wide get 560, widths from 720 to 1079 get 380, and narrower screens
		// get 280.
		if(width >= 1080) {
			height = 560;
		} else if(width >= 720) {
			height = 380;
		} else {
			height = 280;
		}
		
		return height;
	}

	private void get_bill_users() {
		// With no bills URL nothing is fetched, and is_move_bill_users keeps its value.
		if (!Str.isEmpty(url_bill_users)) {
			new Pthread() {
				public void run() {
					// url_bill_users must already carry a query string, because "&pageNo=N" is
					// appended to it. The result is handled in a post to ui_handler so that views
					// are touched only on the UI thread.
					String result = MyApp.http_get(url_bill_users + "&pageNo="+page_bill_users);
					MyApp.ui_handler.post(new Prunnable(result) {
						@Override
						public void run() {
							Json json = Json.parse(""+params[0]);
							// On code 0, page 1 replaces the rows and later pages append to them.
							// A leftCount above zero allows another pull-up.
							if (json.num("code") == 0) {
								if (page_bill_users == 1) {
									layout_bill_users.removeAllViews();
								}
								
								is_move_bill_users = json.json("msg").num("leftCount") > 0;
								Json jsons[] = json.json("msg").jarr("data");
								View view;
								for (Json j : jsons) {
									view = MyApp.inflate(R.layout.bill_record_item);
									showImage(R.drawable.user, j.str("head_picture"), (ImageView) view.findViewById(R.id.iv_item_record), 128);
									set_text(view.findViewById(R.id.tv_item_newest_name), j.str("username"));
									set_text(view.findViewById(R.id.tv_item_newest_ip), j.str("ip"));
									set_text(view.findViewById(R.id.tv_item_newest_num), "参与次数："+j.str("count"));
									set_text(view.findViewById(R.id.tv_item_newest_time), j.str("create_time"));
									// Each row opens that participant's UserCenter.
									onclick(view, UserCenter.class, Json.parse("uid:"+j.str("uid")));
									layout_bill_users.addView(view);
								}
								
								pullScrollView.onRefreshComplete();
							} else {
								// A failed page is asked for again by the next pull-up.
								if (page_bill_users > 1) page_bill_users--;
								pullScrollView.onRefreshComplete();
							}
						}
					});
				}
			};
		}
	}

	/**
	 * 功能描述：设置选中banner轮播tip效果
	 * @param cur_idx
	 */
	private void setBannerFocus(int cur_idx) {
		try{
			// Reduces the gallery index to a dot index, e.g. 7 with 5 photos lights dot 2, after
			// dimming the previous dot. Any exception, such as with banner_count 0 or a missing
			// dot view, is swallowed and leaves the dots as they were.
			int i = cur_idx % banner_count;
			ImageView preSelImg = (ImageView) this.banner_focus_view.findViewById(banner_back_focus_idx);
			preSelImg.setImageDrawable(banner_unfocus_draw);
			ImageView curSelImg = (ImageView) this.banner_focus_view.findViewById(i);
			curSelImg.setImageDrawable(banner_focus_draw);
			this.banner_back_focus_idx =  i;
		} catch(Exception ex) {
			
		}
	}

	public static final String DETAIL_ACTION = "com.gallatro.egou.detail";
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The data extra is read when the broadcast arrives and handled later on the UI
			// thread.
			MyApp.ui_handler.post(new Prunnable(intent.getExtras().getString("data")) {
				@Override
				public void run() {
					// the extra is a string; read it as a numeric code
					int code;
					try {
						code = Integer.parseInt(String.valueOf(params[0]).trim());
					} catch (NumberFormatException e) {
						return;
					}
					// Only code 0 closes the screen; other codes and unparsable text are ignored.
					if (code == 0) {
						finish();
					}
				}
			});
		}
	};
	
	@Override
	public void ondestroy() {
		// Cancelling the countdown stops its ticks and its finish callback once the screen is
		// destroyed.
		unregisterReceiver(broadcastReceiver);
		if (lottery != null)
			lottery.cancel();
	}

	/**
	 * 开奖倒计时：计时中显示剩余时间，结束后显示幸运号码，并在3秒后刷新数据
	 */
	class LotteryCount extends CountDownTimer {

		TextView tv;
		String luck_num;

		public LotteryCount(long millisInFuture, TextView tv, String luck_num) {
			// Ticks every 1000 ms, each tick showing the time left as mm:ss.
			super(millisInFuture, 1000);
			this.tv = tv;
			this.luck_num = luck_num;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String str = Str.get_date_str("mm:ss", millisUntilFinished);
			tv.setText("剩余 " + str + "\t即将开奖");
		}

		@Override
		public void onFinish() {
			tv.setText(luck_num);
			// One-shot 3-second timer that acts only on finish, reloading with force_refresh so
			// that the drawn result replaces the countdown.
			CountDownTimer cdt = new CountDownTimer(3000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					get_data(true);
				}
			};
			cdt.start();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired across onResume and onPause, using CURR_TITLE as the page
		// name.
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
