/*
 * Lists order-show entries page by page from the intent's show_showbill url, appending each page's
 * rows to a ListAdapter. get_data builds the request from the shared page field. databand stores
 * leftCount, which decides whether a pull-up asks for another page. Tapping a row opens
 * CommodityShowInfo with this title and the row's detail value as its url.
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

//商品晒单
public class CommodityShowList extends BaseActivity {
    static final String CURR_TITLE = "商品晒单";

    /**
     * leftCount comes from the last reply. page is the page number last requested, and it is the
     * value written into the request url.
     */
    private int leftCount = 0, page = 1;

    private String url=null;
    private ProgressBar bar;

    @Override
    public void create() {
        layout(R.layout.app_list);

        url = intent.str("show_showbill");

        set_text(R.id.back_text, intent.str("title"));//返回
        set_text(R.id.title, CURR_TITLE);
        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);
        pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                get_data(true, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: page 1 returns leftCount 12. A pull-up then sets page to 2 and requests
                // url&pageNo=2, and those rows are appended. Once leftCount is 0, a toast is shown
                // and no request is made.
                if (leftCount > 0) {
                    ++page;
                    get_data(true, page);
                } else {
                    hide(bar);
                    MyApp.toast("没有更多记录了");
                    // No request goes out on this path, so databand will not close the refresh. It
                    // is closed here instead, through a post to the UI handler.
                    MyApp.ui_handler.post(new Prunnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    });
                }
            }
        });

        adaptor = new ListAdapter(pullListView.getRefreshableView()) {
            @Override
            public void update_view(BaseViewHolder item) {
                showImage(R.drawable.loading_bg, item.str("image"), item.image_view(R.id.img));
                item.set_text(R.id.tv_item_show_title, item.str("first_title"));
                item.set_text(R.id.tv_item_show_point, item.str("second_title"));
                item.set_text(R.id.tv_item_show_time, item.str("create_time"));
                item.set_text(R.id.tv_item_show_detial, item.str("content"));
            }

            @Override
            public void onclick(BaseViewHolder item) {
                start_activity(CommodityShowInfo.class,
                        Json.parse("title:" + CURR_TITLE, "url:" + item.str("detail")));
            }
        };
        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
        adaptor.list.setDividerHeight(0);
    }
    private boolean is_first_call = true;

    @Override
    public void onstart() {
        // Loads page 1 on the first start, and on later starts only when the intent's ag_load flag
        // is set. An empty url skips loading and leaves is_first_call true.
        if ((is_first_call || intent.boo("ag_load")) && !Str.isEmpty(url)) {
            get_data(false, 1);
            is_first_call = false;
        }
    }

    private void get_data(boolean force_refresh, int page_no) {
        show(bar);
        // Page 1 starts over: page is reset and the old rows are cleared, so a pull-down replaces
        // the list instead of appending to it. For any other page the existing rows stay, and the
        // url uses the page field, which the caller has already advanced.
        if (page_no == 1) {
            page = page_no;
            adaptor.clear();
        }
        get_server_data(url + "&pageNo=" + page, new Json(), force_refresh);
    }

    @Override
    public void databand(Json server_json) {
        hide(bar);
        pullListView.onRefreshComplete();
        Json msg=server_json.json_ok("msg");
        leftCount = msg.num("leftCount");
        Json[] arr = msg.jarr("data");
        // The title view is shown only when rows arrived. An empty page adds nothing and leaves
        // that view as it was.
        if (arr.length > 0) {
            show(R.id.tv_bills_title);
            for (Json json : arr) {
                adaptor.add(new BaseViewHolder(R.layout.commodity_show_list_item,json));
            }
        }
        adaptor.refresh_pos();
    }

    //umeng
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(CURR_TITLE);
        MobclickAgent.onResume(this);
    }

    //umeng
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(CURR_TITLE);
        MobclickAgent.onPause(this);
    }
}
