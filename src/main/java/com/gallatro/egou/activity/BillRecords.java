/*
 * Shows a paged list of participation records from the query URL passed in the intent extra
 * "bills". Pulling down reloads page 1 and clears the list. Pulling up asks for the next page only
 * while the last reply reported leftCount above zero. databand appends each reply's data rows to
 * the adapter, and tapping a row opens UserCenter for that row's uid.
 */
package com.gallatro.egou.activity;

import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

public class BillRecords extends BaseActivity{
	final static String CURR_TITLE = "参与记录";//当前

	private ProgressBar bar;
	/**
	 * Last page requested. get_data resets it to 1, and the pull-up listener pre-increments it, so
	 * it matches the pageNo that is sent.
	 */
	private int page = 1;//第一页，
	/**
	 * Records still left on the server after the last reply. It is 0 until a reply arrives, so a
	 * pull-up before any data just ends the refresh.
	 */
	private int leftCount = 0;
	private String bills = null;

	@Override
	public void create() {
		layout(R.layout.bill_records);

		bills = intent.str("bills");
		
		set_text(R.id.tv_bills_title, intent.str("bills_title"));
		set_text(R.id.back_text, intent.str("title"));
		set_text(R.id.title, CURR_TITLE);
		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		
		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//下拉,重新获取
				get_data(true,1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				//上拉，获取下一页
				if(leftCount>0){
					// Example: after page 1 with leftCount 20, page becomes 2 and the URL ends
					// with &pageNo=2. The existing rows are kept and the new ones are appended.
					get_data(true,++page);
				}else{
					hide(bar);
					MyApp.toast("没有更多记录了");
					// Posted to the UI handler, so onRefreshComplete runs after this listener
					// callback has returned.
					MyApp.ui_handler.post(new Prunnable() {
	                    public void run() {
	                    	pullListView.onRefreshComplete();//完成获取
	                    }
					});
				}
			}
		});
		
		adaptor = new ListAdapter(pullListView.getRefreshableView()) {
			public void update_view(BaseViewHolder holder) {
				showImage(R.drawable.user, holder.str("head_picture"), holder.image_view(R.id.iv_item_record),128);
				holder.set_text(R.id.tv_item_newest_name,holder.str("username"));
				holder.set_text(R.id.tv_item_newest_ip,holder.str("ip"));
				holder.set_text(R.id.tv_item_newest_num,"参与次数："+holder.str("count"));
				holder.set_text(R.id.tv_item_newest_time, holder.str("create_time"));
			}
			public void onclick(BaseViewHolder holder) {
				start_activity(UserCenter.class, Json.parse("uid:"+holder.str("uid")));
			}
		};
		adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		
	}

	@Override
	public void onstart() {
		// Nothing is loaded when the intent carried no bills URL.
		if (!Str.isEmpty(bills)) {
			onstart_no_call = true;
			get_data(false,1);
		}
	}

	//获取数据
	private void get_data(boolean force_refresh,int new_page) {
		show(bar);
		
		// Page 1 restarts the list: the counter resets and old rows are removed before the
		// request. Later pages were already counted by the caller and keep the rows.
		if(new_page == 1){
			page = new_page;
			adaptor.clear();
		}

		get_server_data(bills+"&pageNo="+page, new Json(), force_refresh);
	}

	//提取数据
	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();

		Json json_ok=json.json_ok("msg");
		
		// Read by the pull-up listener, which asks for another page only while this stays above
		// zero.
		leftCount=json_ok.num("leftCount");
		Json[] jsons=json_ok.jarr("data");
		if(jsons.length>0)
		{
			show(R.id.layout_bills_title);//必须有数据才显示标题栏
			for(Json j:jsons)
			{
				adaptor.add(new BaseViewHolder(R.layout.bill_record_item, j));
			}
		}
		
		adaptor.refresh_pos();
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
