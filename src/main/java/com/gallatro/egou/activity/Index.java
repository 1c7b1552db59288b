/*
 * Entry screen that opens Main straight away in create, with "form_index:true" and true as the
 * second start_activity argument, and reports the page "欢迎页面" to analytics on resume and pause.
 */
package com.gallatro.egou.activity;

import com.rentenix.Json;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.common.BaseActivity;

// 欢迎页面, 直接跳转到主界面
public class Index extends BaseActivity
{
   public void     create()
   {
      start_activity(Main.class, true, Json.parse("form_index:true"));
   }

   @Override
   public void onResume()
   {
      super.onResume();
      MobclickAgent.onPageStart("欢迎页面");
      MobclickAgent.onResume(this);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      MobclickAgent.onPageEnd("欢迎页面");
      MobclickAgent.onPause(this);
   }
}
