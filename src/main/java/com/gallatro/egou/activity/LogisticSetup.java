/*
 * Loads and edits the user's shipping details. onstart and a pull-down both request
 * /logistics_setting with the user id, and databand copies the msg object's to, phone, tel, postNo
 * and addr fields into the form. save_data checks the form, posts the same field names back from a
 * Pthread and closes the screen on code 0. user_id is read once in create, which has to run before
 * onstart builds the query.
 */
package com.gallatro.egou.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

public class LogisticSetup extends BaseActivity {
    final static String CURR_TITLE = "物流设置";
    private ProgressBar bar;

    String user_id;

    public void create() {
        layout(R.layout.logistic_setup);

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        set_text(R.id.back_text, "个人中心");
        set_text(R.id.title, CURR_TITLE);

        // Read once here; both the load query string and the save request reuse it.
        user_id = MyApp.user.str("id");

        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setFooterLoadingEmpty();
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull-down repeats the same request that onstart makes, so both loads end in
                // databand.
                get_server_data("/logistics_setting" + "?user_id=" + user_id);
            }

            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        onclick(R.id.btn_submit, "save_data");
    }


    public void onstart() {
        get_server_data("/logistics_setting" + "?user_id=" + user_id);
        onstart_no_call = true;
    }

    /**
     * Hides the first-load spinner and ends any pull-to-refresh before filling the form, so both
     * load paths finish the same way; each field shows the msg value of the same name.
     */
    public void databand(Json json) {
        bar.setVisibility(View.GONE);
        pullScrollView.onRefreshComplete();

        Json msg=json.json_ok("msg");

        set_text(R.id.et_name,msg.str("to"));
        set_text(R.id.et_mobile,msg.str("phone"));
        set_text(R.id.et_phone,msg.str("tel"));
        set_text(R.id.et_postcode,msg.str("postNo"));
        set_text(R.id.et_addr,msg.str("addr"));
    }

    /**
     * Checks fields in form order and stops at the first failure with a toast and no request: a
     * name is required, the phone must pass Str.is_mobile, the landline is optional, the postcode
     * must be exactly 6 characters (for example 10001 is rejected), and an address is required.
     */
    public void save_data(){
        final String name=get_text(R.id.et_name).trim();
        if(Str.isEmpty(name)){
            MyApp.toast("请输入收件人姓名！");
            return;
        }
        final String mobile=get_text(R.id.et_mobile).trim();
        if (!Str.is_mobile(mobile)) {
            MyApp.toast("您输入的手机号码不合法！！！");
            return;
        }

        final String tel=get_text(R.id.et_phone).trim();

        final String postcode=get_text(R.id.et_postcode).trim();
        if(Str.isEmpty(postcode)){
            MyApp.toast("请输入邮政编码！");
            return;
        }
        if(postcode.length()!=6){
            MyApp.toast("您输入的邮政编码格式不正确！");
            return;
        }

        final String addr=get_text(R.id.et_addr).trim();
        if(Str.isEmpty(addr)){
            MyApp.toast("请输入详细地址！");
            return;
        }

        dialog_loading("正在提交中..", false);
        // The five checked values reach the thread as params[0] to params[4], in the order the
        // request fields list them.
        new Pthread(name,mobile,tel,postcode,addr) {
            public void run() {
                String result = MyApp.http("/logistics_setting",Json.parse(
                        "user_id:"+user_id,
                        "to:"+params[0],
                        "phone:"+params[1],
                        "tel:"+params[2],
                        "postNo:"+params[3],
                        "addr:"+params[4]
                ));
                MyApp.ui_handler.post(new Prunnable(result) {
                    public void run() {
                        dialog_hide();

                        Json json = Json.parse(params[0] + "");
                        // Only code 0 closes the screen; otherwise the server's msg, or a generic
                        // save-failed text, is shown and the form stays open for another try.
                        if (json.num("code") == 0) {
                            MyApp.toast("保存成功");
                            finish();
                        } else {
                            String msg = json.str("msg", "保存失败！");
                            MyApp.toast(msg);
                        }
                    }
                });
            }
        };
    }



    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(CURR_TITLE);
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(CURR_TITLE);
        MobclickAgent.onPause(this);
    }
}
