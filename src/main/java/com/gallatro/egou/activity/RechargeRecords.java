/*
 * Lists the user's recharges from /recharge_records in a pull-to-refresh list. get_data shows the
 * header progress bar and asks the server. The reply comes back through databand, or through
 * load_data_err on failure; both hide the bar, end the refresh and rebuild the adapter from
 * scratch. Each row is a BaseViewHolder on recharge_record_item, filled by update_view, which
 * colors the status text by its value.
 */
package com.gallatro.egou.activity;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;

//充值记录
public class RechargeRecords extends BaseActivity {
	final static String CURR_TITLE = "充值记录";
	private ProgressBar bar;

	@Override
	public void create() {
		layout(R.layout.recharge_records);

		set_text(R.id.back_text, "个人中心");
		set_text(R.id.title, CURR_TITLE);

		bar = (ProgressBar) find(R.id.pro_header);
		// Indeterminate, so it spins without progress values; get_data shows it and both reply
		// callbacks hide it.
		bar.setIndeterminate(true);

		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		// Rows have the fields of the logistics-status rows: thumb, title and isSend (已充值 or 充值中).
		this.adaptor = new ListAdapter(pullListView.getRefreshableView()) {
			@Override
			public void update_view(BaseViewHolder holder) {
				holder.show(R.id.layout_commodity);
				showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img_commodity));
				holder.set_text(R.id.tv_title, holder.str("title"));
				TextView tv_status = holder.text_view(R.id.tv_status);
				String issend = holder.str("isSend");
				tv_status.setText(issend);
				// Blue for 已充值, red for 充值中; any other status keeps the layout's text color.
				if ("已充值".equals(issend)) {
					tv_status.setTextColor(Color.BLUE);
				} else if ("充值中".equals(issend)) {
					tv_status.setTextColor(Color.RED);
				}
			}
		};

		// The no-data tip layout; ListAdapter has already pointed its text at R.id.tip.
		this.adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;

		pullListView.setFooterLoadingEmpty();
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				get_data(true);
			}

			// Pull-up loads nothing; only pull-down reloads.
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
	}

	@Override
	public void onstart() {
		// onstart_no_call is never set here, so the list reloads every time the screen comes back
		// into view, without forcing a refresh; pull-down passes true instead.
		get_data(false);
	}

	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();

		// Cleared first so a reload replaces the rows rather than adding to them.
		adaptor.clear();

		// The rows are the data array inside the msg object of the reply.
		Json[] jsons = json.json_ok("msg").jarr("data");
		for (Json j : jsons) {
			adaptor.add(new BaseViewHolder(R.layout.recharge_record_item, j));
		}
		adaptor.refresh_pos();
	}

	@Override
	public void load_data_err(String result) {
		hide(bar);
		pullListView.onRefreshComplete();

		// An error leaves the list empty, so refresh shows the no-data tip instead of old rows.
		adaptor.clear();

		adaptor.refresh();
	}

	private void get_data(boolean force_refresh) {
		show(bar);
		get_server_data("/recharge_records", new Json(), force_refresh);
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
