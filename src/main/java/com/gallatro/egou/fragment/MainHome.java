/*
 * Builds a home screen with three sections filled from one server reply: a banner gallery with
 * focus dots, a list of draw rows with optional countdowns, and a grid of hot items. create wires
 * the views and listeners, and onStart calls get_data to request "/index". databand receives the
 * reply and fills each section from the "part_1", "part_2" and "part_3" arrays of its "msg"
 * object. load_data_err swaps the scroll view for a tap-to-retry layout. When a countdown ends,
 * all timers are cancelled and the data is fetched again, which rebuilds the rows.
 */
package com.gallatro.egou.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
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
import com.rentenix.PclickListener;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SysAction;
import com.rentenix.widget.MyGridView;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.activity.BuyRule;
import com.gallatro.egou.activity.CommodityDetail;
import com.gallatro.egou.activity.Main;
import com.gallatro.egou.common.BaseFragment;
import com.gallatro.egou.common.ListAdapter;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.widget.MyGallery;

import java.util.ArrayList;

public class MainHome extends BaseFragment {
    /**
     * Set on each create so the static refresh_data can reach the most recent fragment;
     * refresh_data dereferences it, so it must not run before create.
     */
    private static MainHome instance;
    private ProgressBar bar = null;

    ListAdapter banner_adapter;
    MyGallery banner_gallery = null;
    LinearLayout banner_focus_view = null;
    /**
     * True until the first databand call, so the banner is filled only once; later refreshes would
     * otherwise append duplicate images and focus dots.
     */
    boolean is_gallery = true;
    /**
     * Banner count from the first reply; setBannerFocus uses it as the modulus that maps a gallery
     * position to a dot id.
     */
    private int banner_count = 0;

    Drawable banner_focus_draw;
    Drawable banner_unfocus_draw;
    /**
     * Id of the dot currently drawn as focused; it starts at 0, the first dot.
     */
    int banner_back_focus_idx = 0;

    /**
     * Holds each banner's "detail" value in the same order as banner_adapter, so gallery position
     * i opens banner_urls.get(i).
     */
    StringArray banner_urls = new StringArray();

    @Override
    public View create(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.main_home, null);
        instance = this;

        bar = (ProgressBar) view.findViewById(R.id.pro_header);
        bar.setIndeterminate(true);

        pullScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        pullScrollView.setFooterLoadingEmpty();
        // Pulling down forces a reload; pulling up does nothing.
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        // 推荐
        onclick(view.findViewById(R.id.btn_more_hot), new PclickListener() {
            @Override
            public void onclick() {
                // Switches Main to fragment index 1 and checks the commodity menu button to match
                // it.
                Main.switchFragment(1);
                Main.btn_menubar_commodity.setChecked(true);
            }
        });

        onclick(view.findViewById(R.id.btn_rule), BuyRule.class);

        // Each banner image spans the full screen width, with a height from getBannerHeight; for
        // example, width 720 gives 380.
        banner_adapter = new ListAdapter(null) {
            public int width = MyApp.screen_width;
            private int height = getBannerHeight(width);

            @Override
            public void update_view(BaseViewHolder holder) {
                ImageView imageView = holder.image_view(R.id.img);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                showImage(R.drawable.loading_bg_2, holder.str("thumb"), imageView);
            }
        };

        banner_gallery = (MyGallery) view.findViewById(R.id.banner_gallery);
        banner_gallery.setFocusable(true);
        banner_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selIndex, long id) {
                setBannerFocus(selIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        banner_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check stops clicks on positions that have no stored detail value from
                // opening a screen.
                if (banner_urls.size() > position)
                    start_activity(CommodityDetail.class, Json.parse("title:首页", "detail:" + banner_urls.get(position)));
            }
        });
        banner_focus_view = (LinearLayout) view.findViewById(R.id.banner_focus);
        banner_focus_draw = getActivity().getResources().getDrawable(R.drawable.fra_recom_ic_focus_select);
        banner_unfocus_draw = getActivity().getResources().getDrawable(R.drawable.fra_recom_ic_focus);

        // 幸运抢宝 *************************************** START

        lottery_datas = linear_layout(R.id.lottery_datas);

        // 幸运抢宝 *************************************** END

        // 今日热点 *************************************** START

        today_hot_adapter = new ListAdapter(null) {
            @Override
            public void update_view(BaseViewHolder holder) {
                showImage(R.drawable.loading_bg, holder.str("thumb"), holder.image_view(R.id.img));

                holder.set_text(R.id.tv_title, holder.str("title"));
                holder.set_text(R.id.tv_max_buy_count, "总需： " + holder.str("total") + "人");
                holder.set_text(R.id.tv_buy_count, holder.str("already") + "人");
                holder.set_text(R.id.tv_surplus, holder.str("remaining") + "人");
                ProgressBar pro = (ProgressBar)holder.find(R.id.pro_buy_count);
                // Fill percent uses integer division, so total 200 with already 50 gives 25, and 3
                // of 7 gives 42. A full or over-full item shows 100 by the first branch, which
                // also covers total 0 and avoids dividing by zero.
                int total = holder.num("total");
                int already = holder.num("already");
                if (total <= already) {
                    pro.setProgress(100);
                } else {
                    if (already == 0) {
                        pro.setProgress(0);
                    } else {
                        pro.setProgress((already * 100) / total);
                    }
                }

                // The detail value is passed to the listener and read back as params[0], so each
                // row's click opens its own item.
                holder.onclick(R.id.itmes, new PclickListener(holder.str("detail")) {
                    @Override
                    public void onclick() {
                        start_activity(CommodityDetail.class, Json.parse("title:首页", "detail:" + params[0]));
                    }
                });
            }
        };

        today_hot_grid = (MyGridView) view.findViewById(R.id.gridview_hot);
        today_hot_grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        today_hot_grid.setFocusable(false);
        today_hot_grid.setAdapter(today_hot_adapter);

        //  今日热点 *************************************** END

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads without forcing; only pull-down, retry and finished countdowns pass
        // true.
        get_data(false);
    }

    private void get_data(boolean force_refresh) {
        bar.setVisibility(View.VISIBLE);
        String url_params = "";
        // Channel and device id are appended only while MyApp.isFirstCallApp is set; otherwise the
        // plain "/index" path is requested.
        if (MyApp.isFirstCallApp)
            url_params = "?channel=" + MyApp.getChannelID(context) + "&device_id=" + SysAction.getDeviceID(getActivity());
        get_server_data("/index" + url_params, new Json(), force_refresh);
    }


    // 幸运抢宝 *************************************** START

    LinearLayout lottery_datas;
    LotteryCount lottery_timer_1;
    LotteryCount lottery_timer_2;
    LotteryCount lottery_timer_3;
    ListAdapter today_hot_adapter;

    ArrayList<text_time> lottery_text_times = new ArrayList<>();

    MyGridView today_hot_grid = null;

    //  幸运抢宝 *************************************** END

    @Override
    public void databand(Json json) {
        bar.setVisibility(View.GONE);
        pullScrollView.onRefreshComplete();

        Json msg = json.json_ok("msg");
        if (is_gallery) {
            is_gallery = false;
            // The banner data is read only on the first reply, because is_gallery is cleared
            // first.
            Json[] banners = msg.jarr("part_1");
            banner_count = banners.length;
            for (Json j : banners) {
                banner_urls.add(j.str("detail"));
                banner_adapter.add(new BaseViewHolder(R.layout.banner_image, j));
            }
            bandBannerAdapter();
        }

        // 幸运抢宝 *************************************** START

        show(R.id.layout_lottery);
        // The section is rebuilt from scratch on each reply, and the countdown list is cleared, so
        // the timers below see only this reply's rows.
        lottery_datas.removeAllViews();
        lottery_text_times.clear();

        Json[] lottery_rows = msg.jarr("part_2");
        for (int j = 0; j < lottery_rows.length; j++) {
            Json row = lottery_rows[j];

            View v = MyApp.inflate(R.layout.main_home_lottery_item);
            // Only the row at index 2 hides its child view with id R.id.view.
            if (j == 2)
                hide(v.findViewById(R.id.view));
            showImage(R.drawable.loading_bg, row.str("thumb"), (ImageView) v.findViewById(R.id.img));

            // A positive open_secs starts a countdown on this row. Zero or a missing value shows
            // the title and the luck number in blue at once.
            long open_secs = row.optLong("open_secs");
            if(open_secs > 0) {
                lottery_text_times.add(new text_time(v.findViewById(R.id.tv_title), v.findViewById(R.id.tv_num), open_secs, row.str("luck_num")));
            } else {
                show(v.findViewById(R.id.tv_title));
                set_text(v.findViewById(R.id.tv_num), row.str("luck_num"));
                ((TextView)v.findViewById(R.id.tv_num)).setTextColor(Color.BLUE);
            }

            // Opens the detail screen with "is_buy:true", unlike the banner and hot item clicks.
            onclick(v, CommodityDetail.class, Json.parse("title:首页", "detail:" + row.str("detail"), "is_buy:true"));

            lottery_datas.addView(v);
        }

        // Only the first three rows that have a countdown get a timer. Each running timer is
        // cancelled first, so none outlives its row or writes to a row of this reply.
        if(lottery_timer_1 != null)
            lottery_timer_1.cancel();
        if(lottery_text_times.size() > 0) {
            lottery_timer_1 = new LotteryCount(lottery_text_times.get(0));
            lottery_timer_1.start();
        }

        if(lottery_timer_2 != null)
            lottery_timer_2.cancel();
        if(lottery_text_times.size() > 1) {
            lottery_timer_2 = new LotteryCount(lottery_text_times.get(1));
            lottery_timer_2.start();
        }

        if(lottery_timer_3 != null)
            lottery_timer_3.cancel();
        if(lottery_text_times.size() > 2) {
            lottery_timer_3 = new LotteryCount(lottery_text_times.get(2));
            lottery_timer_3.start();
        }

        // 幸运抢宝 *************************************** END

        // 今日热点 *************************************** START

        show(R.id.layout_today_hot);
        // The hot grid is cleared and refilled from part_3 on every reply, then notified once
        // after all items are added.
        today_hot_adapter.clear();
        Json[] hot_items = msg.jarr("part_3");
        for (Json j : hot_items) {
            today_hot_adapter.add(new BaseViewHolder(R.layout.main_home_today_hot_item, j));
        }
        today_hot_adapter.notifyDataSetChanged();

// 今日热点 *************************************** END

    }

    @Override
    public void load_data_err(String result) {
        // Shows the refresh layout in place of the scroll view. Tapping it restores the scroll
        // view and forces a reload.
        hide(bar);
        show(R.id.layout_refresh);
        hide(R.id.pull_refresh_scrollview);
        onclick(R.id.layout_refresh, new PclickListener() {
            @Override
            public void onclick() {
                hide(R.id.layout_refresh);
                show(R.id.pull_refresh_scrollview);
                get_data(true);
            }
        });
    }

    private void bandBannerAdapter() {
        // With zero banners, no adapter is set and no dots are added.
        if (banner_count > 0) {
            banner_gallery.setAdapter(banner_adapter);
            for (int i = 0; i < banner_count; i++) {
                ImageView focus_view = new ImageView(getActivity());
                // Dot ids run from 0 to banner_count - 1, so setBannerFocus can find dot i with
                // banner_focus_view.findViewById(i).
                focus_view.setId(i);
                focus_view.setScaleType(ImageView.ScaleType.FIT_XY);
                // Each dot is 24 by 24 pixels with 5 pixels of padding on every side.
                focus_view.setLayoutParams(new LinearLayout.LayoutParams(24, 24));
                focus_view.setPadding(5, 5, 5, 5);
                focus_view.setImageResource(R.drawable.fra_recom_ic_focus);
                banner_focus_view.addView(focus_view);
            }
            banner_adapter.refresh();
        }
    }

    private int getBannerHeight(int width) {
        // Breakpoints: width 1080 or more gives 560, 720 to 1079 gives 380, and anything narrower
        // gives 280.
        return (width >= 1080 ? 560 : (width >= 720 ? 380 : 280));
    }

    private void setBannerFocus(int cur_idx) {
        try {
            // The modulo wraps the gallery position onto a dot; with 3 banners, position 7 maps to
            // dot 1. Any exception, including division by zero when banner_count is 0 or a dot not
            // found, is caught and ignored, and the focus index is left unchanged.
            int i = (cur_idx) % banner_count;
            ImageView preSelImg = (ImageView) banner_focus_view.findViewById(banner_back_focus_idx);
            preSelImg.setImageDrawable(banner_unfocus_draw);
            ImageView curSelImg = (ImageView) banner_focus_view.findViewById(i);
            curSelImg.setImageDrawable(banner_focus_draw);
            banner_back_focus_idx = i;
        } catch (Exception e) {
        }
    }

    public static void refresh_data() {
        // Reloads only while the error layout is visible; otherwise the call does nothing.
        if (instance.find(R.id.layout_refresh).getVisibility() == View.VISIBLE) {
            instance.hide(R.id.layout_refresh);
            instance.show(R.id.pull_refresh_scrollview);
            instance.get_data(true);
        }
    }

    // ******************** 友盟统计 ********************

    @Override
    public void onResume() {
        super.onResume();
        // Starts page timing under this name; onPause ends it with the same name, so the two calls
        // stay paired.
        MobclickAgent.onPageStart("我爱夺宝");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我爱夺宝");
    }

    /**
     * Holds one countdown row's title and number views with its seconds and luck number, collected
     * in databand and handed to a LotteryCount.
     */
    class text_time{
        public TextView tv_title;
        public TextView tv_num;
        public long open_secs;
        public String luck_num;

        public text_time(View tv_title,View tv_num,long open_secs,String luck_num){
            this.tv_title = (TextView)tv_title;
            this.tv_num = (TextView)tv_num;
            this.open_secs = open_secs;
            this.luck_num = luck_num;
        }
    }

    // 定时器
    class LotteryCount extends CountDownTimer {
        public TextView tv_title;
        public TextView tv_num;
        public String luck_num;
        public LotteryCount(text_time tt) {
            // Runs for open_secs seconds and ticks every second; for example, open_secs 90 gives
            // 90000 ms.
            super(tt.open_secs * 1000, 1000);
            this.tv_title = tt.tv_title;
            this.tv_num = tt.tv_num;
            this.luck_num = tt.luck_num;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick hides the title and shows "剩余 " with the remaining time as mm:ss text in
            // red.
            String str = Str.get_date_str("mm:ss", millisUntilFinished);
            set_text(tv_num,"剩余 " + str);
            tv_num.setTextColor(Color.RED);

            hide(tv_title);
        }

        @Override
        public void onFinish() {
            // Puts the row into the same finished state as a row whose open_secs is not positive.
            show(tv_title);
            set_text(tv_num,luck_num);
            tv_num.setTextColor(Color.BLUE);

            // The first timer to finish cancels and clears all three timers. It then forces a
            // reload, and databand builds fresh rows and timers from the new reply.
            if(lottery_timer_1 != null){
                lottery_timer_1.cancel();
                lottery_timer_1 = null;
            }

            if(lottery_timer_2 != null){
                lottery_timer_2.cancel();
                lottery_timer_2 = null;
            }

            if(lottery_timer_3 != null){
                lottery_timer_3.cancel();
                lottery_timer_3 = null;
            }

            get_data(true);
        }
    }
}
