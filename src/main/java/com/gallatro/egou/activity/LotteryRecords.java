/*
 * Lists the signed-in user's winning records from /show_bill_records, filtered by isWinner=1 and
 * always on page 1. Each row shows a thumbnail, title, lucky number and reveal time. It also shows
 * either a show-post button or a plain text label, depending on whether create_showbill is
 * present. The button opens CommodityShowPost for a result, and when that screen returns,
 * onactivityresult reloads with force_refresh. Pull-down also reloads, and every reply clears and
 * refills the adapter, so rows never pile up.
 */
package com.gallatro.egou.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;

/**
 * 中奖记录
 */
public class LotteryRecords extends BaseActivity {
    final static String CURR_TITLE = "中奖记录";
    private ProgressBar bar;

    // 传递变量参数返回标志位
    private final static int SHOW_POST_RETURN = 1;

    @Override
    public void create() {
        layout(R.layout.app_list);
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
                holder.set_text(R.id.tv_lucky_num, "幸运号码：" + holder.str("luck_num"));
                holder.set_text(R.id.tv_time, "揭晓时间：" + holder.str("publish_time"));

                // A non-empty create_showbill puts the button on screen, carrying that value;
                // otherwise the text label takes its place. Both branches set both visibilities,
                // so each row ends in exactly one of the two states.
                if (Str.isEmpty(holder.str("create_showbill"))) {
                    holder.hide(R.id.btn_show_commodity);
                    holder.show(R.id.tv_show_commodity);
                } else {
                    holder.show(R.id.btn_show_commodity);
                    holder.hide(R.id.tv_show_commodity);
                    holder.find(R.id.btn_show_commodity).setOnClickListener(
                            new PclickListener(holder.str("create_showbill")) {
                                @Override
                                public void onclick() {
                                    // The value captured as params[0] is passed on as
                                    // create_showbill, and SHOW_POST_RETURN lets onactivityresult
                                    // recognise this return.
                                    start_activity_for_result(CommodityShowPost.class, SHOW_POST_RETURN, Json.parse("create_showbill:"
                                            + params[0]));
                                }
                            });
                }
            }

            @Override
            public void onclick(BaseViewHolder holder) {
                // The row's to_product value is sent under the detail key, the same key
                // LotteryOlds uses when opening CommodityDetail.
                start_activity(CommodityDetail.class, Json.parse("title:中奖记录", "detail:" + holder.str("to_product")));
            }
        };
        this.adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
        // Rows are split by a 1-pixel app_top_line divider, with no divider after header views or
        // before footer views.
        adaptor.list.setDivider(this.getResources().getDrawable(R.drawable.app_top_line));
        adaptor.list.setDividerHeight(1);
        adaptor.list.setHeaderDividersEnabled(false);
        adaptor.list.setFooterDividersEnabled(false);
        pullListView.setFooterLoadingEmpty();
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    @Override
    public void onstart() {
        // Unlike the other list screens, this loads without checking any intent value. The query
        // reads MyApp.user, so a user must be set when this screen starts.
        get_data(false);
        onstart_no_call = true;
    }

    @Override
    public void databand(Json json) {
        hide(bar);
        pullListView.onRefreshComplete();

        // Clearing here rather than in get_data keeps the old rows visible until the new reply
        // arrives.
        adaptor.clear();
        Json msg = json.json_ok("msg");
        for (Json j : msg.jarr("data")) {
            adaptor.add(new BaseViewHolder(R.layout.lottery_record_item, j));
        }
        adaptor.refresh_pos();
    }

    private void get_data(boolean force_refresh) {
        show(bar);
        // pageNo is fixed at 1 and pull-up does nothing, so only the first page of records is ever
        // shown.
        get_server_data("/show_bill_records?user_id=" + MyApp.user.user_id() + "&isWinner=1&pageNo=1", new Json(),
                force_refresh);
    }

    @Override
    public void onactivityresult(int requestCode, Intent data) {
        switch (requestCode) {
        // Reloads with force_refresh after the show-post screen returns, so rows reflect the
        // server's current create_showbill values.
        case SHOW_POST_RETURN:
            //刷新中奖记录
            get_data(true);
            break;
        }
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
