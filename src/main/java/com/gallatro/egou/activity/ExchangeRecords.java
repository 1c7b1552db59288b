/*
 * Shows the user's exchange records as a pull-to-refresh list loaded from "/exchange_records".
 * create builds the header, the list and an adapter that draws each row, and onstart starts the
 * first load without forcing it. Every response, including error text, ends in databand, which
 * hides the progress bar, ends any refresh and rebuilds all rows from the "msg" array. The page
 * title is also the page name sent to analytics on resume and pause.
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

// 兑换记录
@SuppressWarnings("unused")
public class ExchangeRecords extends BaseActivity
{
   /**
    * Used both as the visible title and as the page name in onResume and onPause, so a change here
    * changes both.
    */
   static final String CURR_TITLE = "兑换记录";
   
   private ProgressBar   bar;

   @Override
   public void create()
   {
      layout(R.layout.exchange_records);
      
      set_text(R.id.back_text, "兑换");
      set_text(R.id.title,     CURR_TITLE);
      
      bar = (ProgressBar)find(R.id.pro_header);
      bar.setIndeterminate(true);
      
      pullListView = (PullToRefreshListView)find(R.id.pull_refresh_list);
      pullListView.setFooterLoadingEmpty();
      // Only pull-down does any work; pull-up is an empty handler, and the footer loading view was
      // already emptied above.
      pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
         @Override
         public void     onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
         {
            // Passes true so a pull forces a fresh request, unlike the first load in onstart,
            // which passes false.
            get_data(true);
         }
         
         public void     onPullUpToRefresh(PullToRefreshBase<ListView> refreshView){}
      });
      
      adaptor = new ListAdapter(pullListView.getRefreshableView()){
         @Override
         public void        update_view(BaseViewHolder holder)
         {
            // ALI_PAY gets the Alipay icon; any other value, or none, gets the default icon.
            holder.set_background(R.id.icon,  Exchange.ALI_PAY==holder.num("type") ? R.drawable.alipay_ico : R.drawable.icon);  // 点券 [<-支付宝] 兑换记录图标
            holder.set_text(R.id.tv_money,       holder.str("money"));        // 点券 < 金额
            holder.set_text(R.id.tv_create_time, holder.str("create_time"));  // 点券 < 兑换时间
            
            TextView tv_status = holder.text_view(R.id.tv_status);         // 点券 < 状态
            tv_status.setText(holder.str("status")); 
            
            // Status text sets the colour: "成功" is blue and "失败" is red; "待审核" and every other
            // value, including an empty one, fall through to black.
            if("成功".equals(holder.str("status")))       tv_status.setTextColor(Color.BLUE);
            else if("失败".equals(holder.str("status")))  tv_status.setTextColor(Color.RED);
            else if("待审核".equals(holder.str("status")))tv_status.setTextColor(Color.BLACK);
            else                                          tv_status.setTextColor(Color.BLACK);
         }
      };
      adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
   }
   
   @Override
   public void    onstart()
   {
      get_data(false);
      onstart_no_call = true;
   }
   
   private void get_data(boolean force_refresh)
   {
      // The bar shown here is hidden again only in databand, so each response must reach databand.
      show(bar);
      get_server_data("/exchange_records", new Json(), force_refresh);
   }
   
   public void    load_data_err(String result)
   {
      // Error text is parsed and sent down the same path as data, so the bar is hidden and the
      // refresh ended here too; the list is then rebuilt from whatever "msg" array the text
      // yields.
      databand(Json.parse(result));
   }
   
   public void    databand(Json json)
   {
      hide(bar);
      // Ends the pull-to-refresh state whether the load came from a pull or from onstart.
      pullListView.onRefreshComplete();
      
      Json[] jsons = json.jarr("msg");
      
      // Clearing before adding means each load replaces the rows; without it, every refresh would
      // append duplicates.
      adaptor.clear();
      for(Json j : jsons)  adaptor.add(new BaseViewHolder(R.layout.exchange_record_item, j));
      adaptor.refresh_pos();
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
