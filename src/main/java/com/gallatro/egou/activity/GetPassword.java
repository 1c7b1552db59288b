/*
 * Starts password recovery by checking the mobile number the user registered with. It reuses the
 * recharge_setup layout, relabels it for a mobile number and prefills it from the "username"
 * extra. save_data rejects an invalid number, then shows a loading dialog and calls
 * "/check_username" on a Pthread. The result is posted to ui_handler, which hides the dialog and
 * either opens Register for password recovery or shows the server's message.
 */
package com.gallatro.egou.activity;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;

// 找回密码
@SuppressWarnings("unused")
public class GetPassword extends BaseActivity
{
   static final String CURR_TITLE = "找回密码";
   
   public void     create()
   {
      layout(R.layout.recharge_setup);
      
      set_text(R.id.back_text, "个人中心");
      set_text(R.id.title,     CURR_TITLE);
      
      set_text(R.id.tv_mobile, "注册时的手机号码：");
      text_view(R.id.et_mobile).setHint("请输入注册时的手机号码");
      set_text(R.id.et_mobile, intent.str("username"));
      set_text(R.id.btn_submit, "提 交");
      
      pullScrollView = (PullToRefreshScrollView)find(R.id.pull_refresh_scrollview);
      // Both loading views are emptied and no refresh listener is set here, so pulling the scroll
      // view triggers no load.
      pullScrollView.setHeaderLoadingEmpty();
      pullScrollView.setFooterLoadingEmpty();
      
      onclick(R.id.btn_submit, "save_data");
   }
   
   public void    save_data()
   {
      // Trimmed so leading or trailing spaces don't fail the is_mobile check.
      final String mobile = get_text(R.id.et_mobile).trim();
      if(!Str.is_mobile(mobile))
      {
         MyApp.toast("您输入的手机号码不合法！！！");
      }
      else
      {
         dialog_loading("正在提交中..", false);
         // The number becomes params[0] of the thread; the request runs inside it, not in
         // save_data.
         new Pthread(mobile){
            @Override
            public void        run()
            {
               String result = MyApp.http_get("/check_username?username=" + params[0]);
               // The response is passed on as params[0] and the number as params[1].
               MyApp.ui_handler.post(new Prunnable(result, params[0]){
                  @Override
                  public void        run()
                  {
                     dialog_hide();
                     // Concatenating with "" turns a null response into the text "null" before
                     // parsing.
                     Json json = Json.parse(""+params[0]);
                     if(json.num("code") == 0)
                     {
                        // Code 0 opens Register with is_get_password set and the checked number as
                        // username.
                        start_activity(Register.class, true, Json.parse("is_get_password:true", "username:" + params[1]));
                     }
                     else
                     {
                        // Falls back to "没有相关数据！" when the response has no "msg".
                        String msg = json.str("msg", "没有相关数据！");
                        MyApp.toast(msg);
                     }
                  }
               });
            }
         };
      }
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      MobclickAgent.onPageStart(CURR_TITLE);
      MobclickAgent.onResume(this);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      MobclickAgent.onPageEnd(CURR_TITLE);
      MobclickAgent.onPause(this);
   }
}
