/*
 * Offers two score exchanges as collapsible sections, one for Alipay and one for the virtual list.
 * Each section is filled the first time it opens, from /exchange_exp with type ALI_PAY or VIRTUAL.
 * Alipay rows open WithdrawDeposit with the row's data. Virtual rows call exchange_virtual, which
 * fetches the row's url and shows a confirm dialog; confirming it in dialog_btn_onclick posts
 * /exchange_submit. Network calls run on a Pthread and their results are applied through
 * MyApp.ui_handler.
 */
package com.gallatro.egou.activity;

import android.view.View;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.StringArray;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

public class Exchange extends BaseActivity{
    static final String CURR_TITLE="兑换";

    LinearLayout layout_alipay;//支付宝兑换
    LinearLayout layout_virtual;//虚拟币
    /**
     * The dialog id passed to dialog_yes_no and checked in dialog_btn_onclick.
     */
    final int DIALOG_EXCHANGE_VIRTUAL_TIP = 1;

    @Override
    public void create() {
        layout(R.layout.exchange);
        set_text(R.id.back_text,intent.str("title", "个人中心"));
        set_text(R.id.title, CURR_TITLE);

        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setHeaderLoadingEmpty();
        pullScrollView.setFooterLoadingEmpty();

        layout_alipay =linear_layout(R.id.layout_alipay);
        layout_virtual =linear_layout(R.id.layout_virtual);

        // Each string names the public method run on tap, so renaming item_to_alipay or
        // item_to_virtual means changing these arguments too.
        onclick(R.id.item_to_alipay,context,"item_to_alipay");
        onclick(R.id.item_to_virtual,context, "item_to_virtual");
        onclick(R.id.item_record, ExchangeRecords.class);
    }
    //点击转换到兑换支付宝
    public void item_to_alipay() {
        // There are three cases. A hidden section that has rows is opened and the other section is
        // hidden. A hidden empty section triggers get_data, which opens it once rows arrive. An
        // open section is closed and the other is left as it is. The header icon uses the _1
        // drawable when open and the plain one when closed.
        if (layout_alipay.getVisibility() == View.GONE) {
            if (layout_alipay.getChildCount() > 0) {
                hide(layout_virtual);
                show(layout_alipay);
                set_background(R.id.alipay_item_ico, R.drawable.btn_right_on_normal_1);
            } else {
                layout_alipay.removeAllViews();
                get_data(ALI_PAY);
            }
        } else {
            hide(layout_alipay);
            set_background(R.id.alipay_item_ico, R.drawable.btn_right_on_normal);
        }
    }
    //点击转换到虚拟币
    public void item_to_virtual() {
        if (layout_virtual.getVisibility() == View.GONE) {
            if (layout_virtual.getChildCount() > 0) {
                hide(layout_alipay);
                show(layout_virtual);
                set_background(R.id.virtual_item_ico, R.drawable.btn_right_on_normal_1);
            } else {
                layout_virtual.removeAllViews();
                get_data(VIRTUAL);
            }
        } else {
            hide(layout_virtual);
            set_background(R.id.virtual_item_ico, R.drawable.btn_right_on_normal);
        }
    }
    //获取数据
    static final int ALI_PAY=1;
    static final int VIRTUAL=0;
    /**
     * The type is sent as the query value and also picks the layout that receives the rows. For
     * example, get_data(ALI_PAY) requests /exchange_exp?type=1.
     */
    private void get_data(final int type) {
        dialog_loading("正在获取中..");
        new Pthread(type) {
            @Override
            public void run() {
                String back=MyApp.http_get("/exchange_exp?type="+type);
                MyApp.ui_handler.post(new Prunnable(type,back) {
                    @Override
                    public void run() {
                        dialog_hide();
                        int type=(Integer)params[0];
                        Json json =Json.parse(""+params[1]);
                        if (json.num("code") == 0) {
                            Json[] array = json.jarr("msg");
                            // Each msg entry becomes one inflated row showing its score. Alipay
                            // rows pass the whole entry to WithdrawDeposit. Virtual rows pass the
                            // entry's url and money to exchange_virtual by method name.
                            for (Json json_item : array) {
                                View convertView = MyApp.inflate(R.layout.exchange_item);
                                set_text(convertView.findViewById(R.id.item_text_2), json_item.str("score"));
                                if (type == ALI_PAY) {
                                    set_text(convertView.findViewById(R.id.item_text_1),
                                            "支付宝" + json_item.str("money") + "元");
                                    onclick(convertView, WithdrawDeposit.class, json_item);
                                    layout_alipay.addView(convertView);
                                } else {
                                    set_background(convertView.findViewById(R.id.icon), R.drawable.icon);
                                    set_text(convertView.findViewById(R.id.item_text_1),
                                            "我爱夺宝" + json_item.str("money") + "抢币");
                                    onclick(convertView, context, "exchange_virtual",
                                            json_item.str("url"), json_item.str("money"));
                                    layout_virtual.addView(convertView);
                                }
                            }
                            // The section is opened even when msg was empty. It then has no
                            // children, so the next tap on its header fetches again instead of
                            // toggling.
                            if (type == ALI_PAY) {
                                hide(layout_virtual);
                                show(layout_alipay);
                                set_background(R.id.alipay_item_ico, R.drawable.btn_right_on_normal_1);
                            } else {
                                hide(layout_alipay);
                                show(layout_virtual);
                                set_background(R.id.virtual_item_ico, R.drawable.btn_right_on_normal_1);
                            }
                        } else {
                            // On failure no rows are added, so the section stays empty and a later
                            // tap retries the request.
                            String error_msg = json.str("msg", "数据获取失败！");
                            MyApp.toast(error_msg);
                        }
                    }
                });

            }
        };
    }
    //兑换为虚拟币
    public void exchange_virtual(final String url,final String money) {
        dialog_loading("正在获取中..");
        new Pthread(url, money) {
            @Override
            public void run() {
                // params[0] is the row's url and params[1] its money. The money is carried on to
                // the UI runnable so it can be added to the dialog data.
                String back = MyApp.http_get("" + params[0]);
                MyApp.ui_handler.post(new Prunnable(back, params[1]) {
                    @Override
                    public void run() {
                        dialog_hide();
                        Json json = Json.parse("" + params[0]);
                        if (json.num("code") == 0) {
                            // The msg object becomes the dialog's user data. The row's money is
                            // set on it, replacing any money the reply had. Its account value is
                            // what dialog_btn_onclick later submits.
                            json = json.json_ok("msg");
                            json.set("money", "" + params[1]);
                            // The dialog id is matched in dialog_btn_onclick. Button 0 is 确定.
                            dialog_yes_no(DIALOG_EXCHANGE_VIRTUAL_TIP, json.str("title"), json.str("desc"),
                                    StringArray.from_str("确定\n取消"), json);
                        } else {
                            String error_msg = json.str("msg", "数据获取失败！");
                            MyApp.toast(error_msg);
                        }
                    }
                });

            }
        };
    }
    @Override
    public void dialog_btn_onclick(int id, int index, Json user_data) {
        // The dialog is closed for any button. Only button index 0 of the exchange dialog leads to
        // a request; other ids and indexes end here.
        dialog_hide();
        if (id == DIALOG_EXCHANGE_VIRTUAL_TIP) {
            if (index != 0)
                return ;
            dialog_loading("正在执行中..",false);
            new Pthread(user_data.str("account"), user_data.str("money")) {
                @Override
                public void run() {
                    // account comes from the msg returned to exchange_virtual.
                    Json json=Json.parse("type:" + VIRTUAL);
                    // The body holds type 0 (VIRTUAL) plus the account and money strings. Because
                    // of the concatenation, a null value is sent as the text null.
                    json.set("account", "" + params[0]);
                    json.set("money", "" + params[1]);
                    String back = MyApp.http("/exchange_submit", json);
                    MyApp.ui_handler.post(new Prunnable(back) {
                        @Override
                        public void run() {
                            dialog_hide();
                            Json json=Json.parse(""+params[0]);
                            // The reply's msg is shown whether the exchange succeeded or not; the
                            // fallback text appears only when msg is missing. Neither section is
                            // reloaded.
                            MyApp.toast(json.str("msg", "出现错误！"));
                        }
                    });
                }
            };
        }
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
