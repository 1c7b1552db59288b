/*
 * Lets the user pick how many entries to buy for one item and a payment mode, then submits the
 * order. databand fills the remaining count, balance and ids from the go_bill URL's reply. The
 * quantity is clamped by the +/- buttons, the text watcher and input_buy_num. Choosing balance
 * mode, or stepping the quantity while in it, switches to PAY_MODES[1] when the balance cannot
 * cover the quantity. submit_data sends the order off the UI thread and then, by pay_mode, updates
 * the balance, opens Pay, or runs a second request and opens Web, whose return shows the success
 * dialog.
 */
package com.gallatro.egou.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.User;
import com.gallatro.egou.widget.AddAndSubView;

//立即抢购
public class Buy extends BaseActivity{
	final static String CURR_TITLE = "立即抢购";//当前

    /**
     * Indexed in step with the three checkbox rows: index 0 is balance, 1 is alipay and 2 is the
     * wangyin option. select_pay_mode relies on this order to mark the matching icon.
     */
    static final int[] PAY_MODES = {0, 1, 4};//支付方式,0，表示用余额支付，1，表示支付宝，
    /**
     * Request code for the Web page opened in the wangyin flow. onactivityresult shows the success
     * dialog when that page comes back.
     */
    final static int WEB_RESULT_CODE = 1;
    
    private AddAndSubView subView;
    private ProgressBar bar;
    
    int pay_mode = PAY_MODES[0];//默认用余额支付
    String commodity_id, user_id;//获取的数据，商品
    String url;
    /**
     * max_buy_num is the server's remaining count, curr_buy_num is the quantity in the field and
     * user_money is the coin balance. All three stay 0 until databand runs.
     */
    int max_buy_num = 0, curr_buy_num = 0, user_money = 0;//最大值，当前值, 用户余额

	@Override
	public void create() {
		layout(R.layout.buy);
        
        set_text(R.id.back_text, intent.str("title", "奖品详情"));
        set_text(R.id.title, CURR_TITLE);

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);
        
		pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
		
		pullScrollView.setFooterLoadingEmpty();
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				get_data(true);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
        
		// Query URL used by every get_data call, including pull-down refresh.
		url = intent.str("go_bill");
		
        subView = (AddAndSubView) find(R.id.aasv_submit);
        
        // The 0/1 argument tells select_buy_num whether to add or subtract.
        onclick(subView.addButton, context, "select_buy_num", 0);
        onclick(subView.subButton, context, "select_buy_num", 1);
        subView.editText.addTextChangedListener(new OnTextChangeListener());
        
        onclick(R.id.cb_balance, context, "select_pay_mode", PAY_MODES[0]);
        onclick(R.id.cb_alipay, context, "select_pay_mode", PAY_MODES[1]);
        onclick(R.id.cb_wangyin, context, "select_pay_mode", PAY_MODES[2]);
        
        onclick(R.id.btn_submit, "submit_data");
        
	}

	/**
	 * Skipped in wangyin mode, because coming back from the Web page would otherwise refetch and
	 * reset the quantity and pay mode chosen before paying.
	 */
	@Override
	public void onstart() {
		//网银支付时不重新加载
		if(pay_mode!=PAY_MODES[2]){
			get_data(false);
		}
	}
	
	//提取数据
	@Override
	public void databand(Json json) {
		hide(bar);
		
        pullScrollView.onRefreshComplete();
        
		if(json.num("code")==0){
			Json json_ok=json.json_ok("msg");
			set_text(R.id.tv_commodity_title, json_ok.str("title"));
			
			max_buy_num = json_ok.num("remaining");//最大允许购买人次
			// Example: remaining 25 starts the quantity at 10, and remaining 3 starts it at 3.
			if (max_buy_num > 10) {
				set_buy_num(10);//初始值，总数最多10次
			} else {
				set_buy_num(max_buy_num);
			}
			
			//需要的可购买人次
			int need_buy_count = json_ok.num("total")>0?json_ok.num("total"):max_buy_num;
			// need_buy_count falls back to the remaining count when total is missing or not
			// positive.
			set_text(R.id.tv_show_infos, "总共"+"需要"+need_buy_count+"人次，剩余"+max_buy_num+"人次");
			
			commodity_id = json_ok.str("_id");//商品id，提交时用
			user_id = json_ok.str("user_id");//用户id，提交时用
			user_money = json_ok.num("balance");
			set_text(R.id.tv_user_money, "余额(" + user_money + "抢币)");
			
			// With remaining 0 and balance 0 this picks balance, but select_pay_mode then switches
			// to PAY_MODES[1] because user_money is not above 0.
			if(user_money>=curr_buy_num){
				select_pay_mode(PAY_MODES[0]);//钱够够用，就默认用余额支付
			}else{
				select_pay_mode(PAY_MODES[1]);//钱不够用，就默认用支付宝支付
			}
			
			showImage(R.drawable.loading_bg, json_ok.str("thumb"), image_view(R.id.img));			
			show(R.id.layout_btn);
		}else if(json.num("code")==1){
			// Code 1 shows the server message in the two-button dialog. Any other non-zero code
			// treats the item as ended and closes the page.
			tip("请选择", json.str("msg"));
		}else{
			MyApp.toast("该产品已经结束！");
			finish();
		}
	}

	@Override
	public void load_data_err(String err) {
		// The error text is parsed as JSON so the server's msg can be shown. The page closes on
		// any load failure.
		Json err_json = Json.parse(err);
		//加载数据失败还要弹出msg
		String msg = err_json.str("msg", "出现错误");
		MyApp.toast(msg);
		
		finish();
	}

    //请求数据，返回数据
    private void get_data(boolean force_refresh) {
    	show(bar);
    	get_server_data(url, new Json(),force_refresh);
    }

    public class OnTextChangeListener implements TextWatcher {
        public void afterTextChanged(Editable text) {
        	String input_val = text.toString();
        	// Empty, non-numeric or zero input becomes 1, and values above max_buy_num (and above 1)
        	// are clamped with a toast. Clamping writes the text back, which fires this watcher again
        	// with the clamped value; 1 is kept while max_buy_num is 0, so the rewrites end.
        	if (Str.is_int(input_val) && Integer.parseInt(input_val) != 0) {//数字
        		int input_val_int = Integer.parseInt(input_val);
        		if (input_val_int > Math.max(max_buy_num, 1)) {//大于最大值
        			set_buy_num(max_buy_num);
        			MyApp.toast("亲，已经是最大值了哦~！");
        		} else {
        			// is_input true skips setText, so a typed value that is accepted does not
        			// rewrite the field.
        			set_buy_num(input_val_int, true);
        		}
        	} else {
        		set_buy_num(1);
        	}
        }
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }
    
    private void set_buy_num(int buy_num) {
    	set_buy_num(buy_num, false);
    }
    
    //设置购买次数
    private void set_buy_num(int buy_num, boolean is_input) {
    	// When is_input is false the field text is replaced, which triggers OnTextChangeListener
    	// again. The tip text and the widget's onNumChangeListener are updated in both cases.
    	curr_buy_num = buy_num;
    	if (!is_input) {
    		subView.editText.setText("" + curr_buy_num);
		}
    	set_text(R.id.tv_num_tip, "共参与" + "1" + "件奖品，总计：" + buy_num);
    	
		if (subView.onNumChangeListener != null) {
			subView.onNumChangeListener.onNumChange(subView, buy_num);
		}
    }
    
    //选择购买人次，有添加和减少
	public void select_buy_num(int is_sub) {
		// is_sub 0 adds one and 1 subtracts one, clamped to max_buy_num and 1. At a limit it
		// toasts and returns before the balance check. Example: with curr 10 and max 10, pressing
		// + keeps 10.
		if (is_sub == 0) {
			if (curr_buy_num >= max_buy_num) {
				set_buy_num(max_buy_num);
				MyApp.toast("已经是最大值！");
				return;
			} else {
				set_buy_num(curr_buy_num + 1);
			}
		} else {
			if (curr_buy_num <= 1) {
				set_buy_num(1);
				MyApp.toast("亲，数量至少为1哦~");
				return;
			} else {
				set_buy_num(curr_buy_num - 1);
			}
		}
		
		//余额总数不足
		if (pay_mode == PAY_MODES[0] && user_money < curr_buy_num) {
			// Reached only after a real step. If balance mode can no longer cover the new
			// quantity, it switches to PAY_MODES[1].
			MyApp.toast("当抢币余额不足，请选择支付宝方式！");
			select_pay_mode(PAY_MODES[1]);
		}
	}
	
	//选择支付方式
	public void select_pay_mode(int pm) {
		pay_mode = pm;
		// Icon ids follow PAY_MODES order, so icon i is checked exactly when PAY_MODES[i] equals
		// pay_mode.
		int[] pay_ids = new int[]{R.id.ico_balance,R.id.ico_alipay, R.id.ico_wangyin};
		for (int i = 0; i < pay_ids.length; i++) {
			set_background(pay_ids[i], PAY_MODES[i] == pay_mode?R.drawable.checkbox_pressed:R.drawable.checkbox_normal);
		}
		
		//选中余额，且余额不足
		if (pay_mode == PAY_MODES[0] && (user_money <= 0 || user_money < curr_buy_num)) {
			// The recursive call selects PAY_MODES[1], which fails the balance test at once, so it
			// goes only one level deep.
			MyApp.toast("当抢币余额不足，请选择支付宝方式！");
			select_pay_mode(PAY_MODES[1]);
		}
	}
	
	//手动输入购买人次
	public void input_buy_num() {
		String input_val = subView.editText.getText().toString();//输入的值
		// Only the literal text "0" is rejected here, and any value above max_buy_num is reset to
		// max_buy_num itself.
		if (Str.is_int(input_val) && !"0".equals(input_val)) {//数字
			int input_val_int = Integer.parseInt(input_val);
    		if (input_val_int > max_buy_num) {//大于最大值
    			set_buy_num(max_buy_num);
    			MyApp.toast("亲，已经是最大值了哦~！");
    		} else {
    			set_buy_num(input_val_int);
    		}
    	} else {
    		set_buy_num(1);
    	}
	}
	
    //组装数据，提交订单
    public void submit_data() {
		// The loading dialog stays up until the reply is handled on the UI handler.
		dialog_loading("正在提交中..", false);
		
		//请求参与
		new Pthread() {
			public void run() {
				// Built and sent on the Pthread so the HTTP call stays off the UI thread.
				// curr_buy_num goes out as play_money and pay_mode as play_type.
				Json j = Json.parse(
						"user_id:" + user_id,
						"productid:" + commodity_id,
						"play_money:" + curr_buy_num,
						"play_type:" + pay_mode);
				String result = MyApp.http("/create_bill_order", j);
				MyApp.ui_handler.post(new Prunnable(result) {
					public void run() {
						dialog_hide();
						
						// params[0] carries the raw HTTP result passed to the Prunnable
						// constructor.
						Json out_json = Json.parse("" + params[0]);//访问结果
						if(out_json.num("code") == 0){
							Json json = out_json.json_ok("msg");
							if (pay_mode == PAY_MODES[0]) {
								//参与成功，更新余额和信息
								user_money = json.num("balance");//更新余额
								Json user = MyApp.user;
								user.set("balance", user_money);// 修改余额
								User.set_user(user);//更新用户信息
								
								set_text(R.id.tv_show_infos, "总共"+"需要"+json.num("total")+"人次，剩余"+json.num("remaining")+"人次");
								set_text(R.id.tv_user_money, "余额(" + user_money + "抢币)");
								tip("参与成功", "恭喜您！参与成功！请等待系统为您揭晓！");
								
							} else if (pay_mode == PAY_MODES[1]){//选中支付宝支付，跳转到支付宝支作
								start_activity(Pay.class, true, json);
							} else if(pay_mode == PAY_MODES[2]){//选中网银
								// The wangyin flow needs a second request. The order reply
								// supplies proxy_wy_url and the trade fields, which are sent with
								// the user's id. A code 0 reply gives the pay URL and post data
								// for Web.
								dialog_loading("正在提交中..", false);
								new Pthread(json) {
									public void run() {
										Json j = (Json) params[0];
										
										String result = MyApp.http(j.str("proxy_wy_url"),
												Json.parse(
  												"uid:"+MyApp.user.str("id") , 
  											"tradeNum:"+j.str("out_trade_no") ,
  											"tradeDescription:"+j.str("body"), 
  											"tradeName:"+j.str("subject"), 
  											"tradeAmount:"+j.str("total_fee")));
										MyApp.ui_handler.post(new Prunnable(result) {
											public void run() {
												dialog_hide();
												Json j = Json.parse("" + params[0]);
												if(j.num("code") == 0){//访问成功
													// Opened for result with WEB_RESULT_CODE so that
													// onactivityresult can show the success dialog when
													// Web returns.
													start_activity_for_result(Web.class, WEB_RESULT_CODE,
															Json.parse("title:" + CURR_TITLE, "web_title:网银充值",
																	"is_wangyin_pay:true",
																	"is_back_tip:true",
																	"is_result:true",
		            												"web_url:"+j.str("wy_pay_url"),
		            												"post_data:" + j.str("post_data")));
												}else{
					    					        String msg = j.str("msg", "充值失败！");
					    							MyApp.toast(msg);
												}
											}
										});
									}
								};
								
							}
						}else if(out_json.num("code") == 1){
							tip("请选择", out_json.str("msg"));
						}else {
							String msg = out_json.str("msg", "对不起！请求数据失败！");
							MyApp.toast(msg);
						}
					}
				});
			}
		};

    }
    
    //web页面返回
    @Override
	public void onactivityresult(int requestCode, Intent data) {
    	
    	log("............"+requestCode);
    	
		// Only the wangyin Web page is started with this request code.
		if (requestCode == WEB_RESULT_CODE) {
			log("..............111............"+requestCode);
			
    		tip("参与成功", "恭喜您！参与成功！请等待系统为您揭晓！");
		}
		
	}
    
    private void tip(String title, String msg) {
    	// Both button labels come from one newline-separated string. dialog_btn_onclick receives
    	// index 0 for the first label.
    	dialog_create(0, title, msg, null, StringArray.from_str("继续夺宝\n查看夺宝记录"), false, 0, false, false, null, new Json());
    }

    //弹窗按钮回调
	@Override
	public void dialog_btn_onclick(int btn_mode, int btn_item, Json tag) {
		dialog_hide();
		// Button 0 passes ag_load:true through start_activity_set_result. The other button opens
		// BuyRecords.
		if (btn_item  == 0) {
			start_activity_set_result(true,Json.parse("ag_load:true"));
		} else {//查看记录
			start_activity(BuyRecords.class, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The page name here must match the one in onPause so that start and end pair up.
		MobclickAgent.onPageStart("抢购提交订单");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("抢购提交订单");
		MobclickAgent.onPause(this);
	}
    
}
