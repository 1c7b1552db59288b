/*
 * Shows a user's income records in two paged, pull-to-refresh lists, type 0 and type 1, switched
 * by two tabs. Each page is fetched on a background Pthread and handed back to the UI thread,
 * where list_data_band fills the matching adapter. Each list has a page counter and a more-data
 * flag, shared between its pull listeners and the reply handler. Pull-down resets the counter to
 * 1, pull-up advances it only while the last reply reported remaining rows, and a failed reply
 * undoes the advance.
 */
package com.gallatro.egou.activity;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

public class UserPProfit extends BaseActivity{
	static final String CURR_TITLE="用户收益";
	
	private ProgressBar bar;
	/**
	 * Index of the visible tab; tab_select writes it, and the first type-0 reply applies it again.
	 */
	private int cur_tab_idx=0;
	
	String url="/income?pageNo=";
	/**
	 * tab_lists and tab_tvs are parallel arrays: entry i is the list container and the label for
	 * tab i, matching the idx values 0 and 1.
	 */
	int[] tab_lists={R.id.layout_reg,R.id.layout_pop};
	int[] tab_tvs  ={R.id.btn_mode_reg,R.id.btn_mode_pop};
	int color_blue=MyApp.color(R.color.the_public_bluee);
	int color_text=MyApp.color(R.color.text);
	PullToRefreshListView list_reg,list_pop;
	ListAdapter adapter_reg,adapter_pop;
	/**
	 * True while the last reply for that list had leftCount above 0; a pull-up while it is false
	 * sends no request.
	 */
	private boolean move_reg=false,move_pop=false;
	private int page_reg=1,page_pop=1;
	
	@Override
	public void create() {
		layout(R.layout.user_p_profit);
		set_text(R.id.back_text, intent.str("title"));
		set_text(R.id.title,CURR_TITLE);
		
		bar=(ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		
		list_reg=(PullToRefreshListView) find(R.id.list_reg);
		list_reg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page_reg=1;
				get_profit_data(0,false,1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// No more rows: the spinner stops 100 ms later and the page counter is left
				// unchanged.
				if(!move_reg){
					hide(bar);
					refreshView.postDelayed(new Runnable(){
						@Override
						public void run(){
							list_reg.onRefreshComplete();
						}
					}, 100);
				}else{
					page_reg++;
					get_profit_data(0,false,page_reg);
				}
			}
		});
		adapter_reg=new ListAdapter(list_reg.getRefreshableView()){

			@Override
			public void update_view(BaseViewHolder holder) {
				holder.set_text(R.id.tv_id, holder.str("ID"));
				holder.set_text(R.id.tv_time, holder.str("create_time"));
				holder.set_text(R.id.tv_score, holder.str("score"));
			}
		};
		adapter_reg.view_text_tip_1=R.layout.app_list_nodata_tip;
		adapter_reg.list.setDividerHeight(0);
		
		list_pop=(PullToRefreshListView) find(R.id.list_pop);
		list_pop.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page_pop=1;
				get_profit_data(1,false,1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(!move_pop){
					hide(bar);
					refreshView.postDelayed(new Runnable(){
						@Override
						public void run(){
							list_pop.onRefreshComplete();
						}
					}, 100);
				}else{
					page_pop++;
					get_profit_data(1,false,page_pop);
				}
			}
		});
		adapter_pop=new ListAdapter(list_pop.getRefreshableView()){

			@Override
			public void update_view(BaseViewHolder holder) {
				holder.set_text(R.id.tv_id, holder.str("ID"));
				holder.set_text(R.id.tv_time, holder.str("create_time"));
				holder.set_text(R.id.tv_score, holder.str("score"));
			}		
		};
		adapter_pop.view_text_tip_1=R.layout.app_list_nodata_tip;
		adapter_pop.list.setDividerHeight(0);
		
		onclick(R.id.tab_1,"tab_select",0);
		onclick(R.id.tab_2,"tab_select",1);
	}

	@Override
	public void onstart() {
		// Both lists load page 1, but only the type-0 reply re-applies the tab selection, so the
		// tabs get their styling once that data arrives.
		get_profit_data(0,true,1);
		get_profit_data(1,false,1);
		onstart_no_call=true;
	}

	public void get_profit_data(final int idx,final boolean is_tab_select,final int page){
		new Pthread(idx,is_tab_select,page){
			@Override
			public void run() {
				// params holds idx, is_tab_select and page in constructor order, so page 3 of list
				// 1 requests /income?pageNo=3&type=1. The reply is posted with the same values
				// shifted by one: result, idx, is_tab_select, page.
				String result=MyApp.http_get(url+params[2]+"&type="+params[0]);
				
				MyApp.ui_handler.post(new Prunnable(result,params[0],params[1],params[2]){
					@Override
					public void run() {
						// String concatenation turns a null reply into the text null instead of
						// passing null to the parser.
						Json json=Json.parse(""+params[0]);
						if(json.num("code")==0){
							list_data_band(json.json("msg"),(Integer)params[1],(Integer)params[3]);
							if((Boolean)params[2]){
								tab_select(cur_tab_idx);
							}
						}else{
							// A failed page is asked for again by the next pull-up; the refresh
							// indicator stops on both lists.
							if((Integer)params[3]>1){
								// A failed first page leaves the counter at 1; if page 3 of list 0
								// fails, page_reg goes back to 2.
								if((Integer)params[1]==0)page_reg--;else page_pop--;
							}
							list_reg.onRefreshComplete();
							list_pop.onRefreshComplete();
						}
					}
				});
			}
		};
	}
	
	/**
	 * A page-1 reply clears the adapter before adding rows, so a pull-down replaces the list while
	 * later pages append to it. An idx other than 0 or 1 changes nothing.
	 */
	public void list_data_band(Json json,int idx,int page){
		Json[] jsons=json.jarr("data");
		if(idx==0){
			move_reg=json.num("leftCount")>0;
			if(page==1){
				// Both tab labels are written from whichever list's first page arrives, so the
				// later of the two replies sets the final text.
				set_text(tab_tvs[0], "注册："+json.str("register_socre"));
				set_text(tab_tvs[1], "分成："+json.str("recharge_score"));
				adapter_reg.clear();
			}
			for(Json j:jsons){
				adapter_reg.add(new BaseViewHolder(R.layout.user_p_profit_item,j));
			}
			adapter_reg.refresh_pos();
			list_reg.onRefreshComplete();
		}else if(idx==1){
			move_pop=json.num("leftCount")>0;
			if(page==1){
				set_text(tab_tvs[0], "注册："+json.str("register_socre"));
				set_text(tab_tvs[1], "分成："+json.str("recharge_score"));
				adapter_pop.clear();
			}
			for(Json j:jsons){
				adapter_pop.add(new BaseViewHolder(R.layout.user_p_profit_item,j));
			}
			adapter_pop.refresh_pos();
			list_pop.onRefreshComplete();
		}
	}
	
	/**
	 * Only the label at tab_idx gets the highlight colour and underline, and only its container is
	 * shown.
	 */
	public void tab_select(int tab_idx){
		cur_tab_idx=tab_idx;
		for(int i=0;i<tab_tvs.length;i++){
			TextView tv=text_view(tab_tvs[i]);
			if(i==tab_idx){
				tv.setTextColor(color_blue);
				tv.setBackgroundResource(R.drawable.app_line_bottom_red);
				show(tab_lists[i]);
			}else{
				tv.setTextColor(color_text);
				tv.setBackgroundDrawable(null);
				hide(tab_lists[i]);
			}
		}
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
