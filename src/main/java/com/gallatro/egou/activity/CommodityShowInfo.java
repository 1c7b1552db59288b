/*
 * Shows one posted order-show entry, fetched from the url passed in the intent; CommodityShowList
 * supplies that url together with the back title. Each start and each pull-down requests the url.
 * databand then fills the text fields from the reply's msg object and starts an image download.
 * The name given to that download matches show_commodity_image, which scales the picture to the
 * screen width. Page timing is reported to MobclickAgent under CURR_TITLE between onResume and
 * onPause.
 */
package com.gallatro.egou.activity;

import android.graphics.Bitmap;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;

//晒单详情
public class CommodityShowInfo extends BaseActivity {
    static final String CURR_TITLE = "晒单详情";

    String url;
    private ProgressBar bar;

    boolean is_first = true;

    @Override
    public void create() {
        layout(R.layout.commodity_show_info);

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        set_text(R.id.back_text, intent.str("title"));
        set_text(R.id.title, CURR_TITLE);

        url = intent.str("url");

        // Only pull-down does any work: the footer label is emptied and onPullUpToRefresh is
        // blank, so pulling up loads nothing.
        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setFooterLoadingEmpty();
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                show(bar);
                get_server_data(url);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
    }

    @Override
    public void onstart() {
        // The bar appears only on the first start. The request is sent on every start.
        if (is_first)
            show(bar);
        get_server_data(url);
        is_first = false;
    }

    @Override
    public void databand(Json server_json) {
        // The bar is hidden and the pull gesture is closed here on every reply, whether it came
        // from a start or from a pull-down.
        hide(bar);
        pullScrollView.onRefreshComplete();
        Json msg = server_json.json_ok("msg");
        Pfile.download(context, "show_commodity_image", msg.str("image"));

        set_text(R.id.content, msg.str("content"));
        set_text(R.id.create_time, msg.str("create_time"));
        set_text(R.id.publish_time, msg.str("publish_time"));
        set_text(R.id.product_desc, msg.str("product_desc"));
        set_text(R.id.first_title, msg.str("first_title"));
        set_text(R.id.luck_num, msg.str("luck_num"));

    }

    public void show_commodity_image(String path) {
        Bitmap bitmap = Pfile.image_bitmap(path);

        // 按屏幕宽度等比缩放
        int width = MyApp.screen_width;
        // The height keeps the aspect ratio using integer math, which truncates. Example: on a
        // 1080-pixel-wide screen, an 800x600 bitmap becomes 1080 x (1080*600/800), which is
        // 1080x810.
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        Pfile.image_show(image_view(R.id.img), bitmap);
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
