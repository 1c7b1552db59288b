/*
 * Gives activities a shared base that binds the back button, keeps one static pop-up dialog in
 * pdialog and one in-layout overlay in overlay_dialog, and runs server calls on worker threads
 * before handing results back on the UI thread. Requests built by get_server_data,
 * submit_server_data or submit_data run on a Pthread and post back through MyApp.ui_handler, where
 * the dialog is hidden, the JSON status is checked and load_data or a named method is called.
 * load_data stores the raw string under a cache name and passes the parsed Json to databand. The
 * calendar picker builds on the overlay and reports the chosen date by calling a method by name.
 * Camera and file pickers end in on_activity_result, which turns results into file paths for
 * onlocalfiles.
 */
package com.gallatro.egou.common;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rentenix.BasePactivity;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SysAction;
import com.rentenix.widget.CalendarWidget;
import com.rentenix.widget.PeditText;
import com.gallatro.egou.R;
import com.gallatro.egou.widget.Pdialog;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class BaseActivity extends BasePactivity{
	protected String user_id="";
	/**
	 * Name under which load_data stores the last response through MyApp.set and reads it back
	 * through MyApp.get; empty means responses are bound but not stored.
	 */
	protected String cache_name="";
	/**
	 * Last string passed on to databand; load_data compares new data with it to skip binding an
	 * identical response.
	 */
	protected String cache_data="";
	/**
	 * Taken from each successful response and sent back with the next get_server_data call that is
	 * not forced.
	 */
	protected String cache_key="";
	protected PullToRefreshListView pullListView=null;
	protected PullToRefreshScrollView pullScrollView=null;


	//定时器
	public Handler lookNumsHandler;
	/**
	 * Request queued by lookNums on its own HandlerThread; dialog_hide and dialog_end remove it
	 * from lookNumsHandler, so closing the dialog before it starts keeps it from running.
	 */
	public Prunnable lookNumsRunnable;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// create runs before the back binding so that a layout it sets can supply R.id.back;
		// oncreate then runs with the button already bound to onback.
		create();
		onclick(R.id.back,this,"onback",1);
		oncreate();
	}
	/**
	 * Subclasses build their screen here; it runs inside onCreate after the superclass setup.
	 */
	public abstract void create();
	public void oncreate(){}
	/**
	 * Default Back action finishes the activity and reports the event as handled.
	 */
	public boolean onback(){
		finish();
		return true;
	}
	/**
	 * The back button binding and onKeyDown reach this int form; the default ignores the id and
	 * defers to onback(), so overriding either changes Back.
	 */
	public boolean onback(int id){
		return onback();
	}


	/**
	 * Parses any response and, when field "i" is -9, posts to the UI thread to close the dialog,
	 * show a toast and start login. The post lets this run from a worker thread, and the parsed
	 * Json is still returned, so callers go on checking their own fields.
	 */
	public Json get_data(String result) {
		Json json=Json.parse(result);
		//Token 不正确或者过期
		if(json.num("i")==-9){
			MyApp.ui_handler.post(new Prunnable(){
				public void run(){
					dialog_hide();
					MyApp.toast("登录凭证已失效，请重新登录！");
					login();
				}
			});
		}
		return json;
	}



	//======================================================================对话框的简单操作
	protected static Pdialog pdialog=null;
	public void dialog_show(){
		if(pdialog!=null){
			hide_key();
			pdialog.show();
			// The width is set after show(), so the dialog window spans the full display width
			// instead of its default size.
			WindowManager wm=this.getWindowManager();
			Display display=wm.getDefaultDisplay();
			android.view.WindowManager.LayoutParams lp=pdialog.getWindow().getAttributes();
			lp.width=display.getWidth();
			pdialog.getWindow().setAttributes(lp);
		}
	}
	public void dialog_hide(){
		if(pdialog!=null){
			// Nulling the field makes later hide calls do nothing until a new dialog is created.
			pdialog.colse();
			pdialog=null;
			// Closing the dialog also drops a lookNums request that has not started yet.
			if(lookNumsHandler!=null && lookNumsRunnable!=null){
				lookNumsHandler.removeCallbacks(lookNumsRunnable);
			}
		}
	}
	/**
	 * 对话框
	 * @param id 返回时的参数
	 * @param title 标题
	 * @param body 提示内容
	 * @param items 菜单内容
	 * @param btns 按钮内容
	 * @param isCanel 是否可以点击阴影取消
	 * @param back_count 返回参数个数  0：不返回参数，则dialog_btn_onclick 和 dialog_item_onclick 不执行
	 * @param btn_cannel_colse 按钮放回时是否关闭
	 * @param item_chkbox 菜单是否增加checkbox
	 * @param item_selected item_chkbox 为true情况下默认值
	 * @param pms 附加参数，返回dialog_btn_onclick 和 dialog_item_onclick，函数再传递
	 */
	public void dialog_create(int id,String title,String body,StringArray items,StringArray btns,boolean isCanel,int back_count,boolean btn_cannel_colse,boolean item_chkbox,StringArray item_selected,Json pms) {
		// The old dialog is closed before the field is overwritten, so at most one dialog from
		// these helpers is open at a time.
		dialog_hide();
		pdialog=Pdialog.create_dialog(context,id,title,body,items,btns,isCanel,back_count,btn_cannel_colse,item_chkbox,item_selected,pms);
		dialog_show();
	}
	public void dialog_tip(String msg){dialog_tip("提示",msg);}
	public void dialog_tip(String title,String msg){
		// Id -1, a single button, dismissable by touching outside, and back_count 1 so
		// dialog_btn_onclick runs when the button is pressed.
		dialog_create(-1,title,msg,null,StringArray.from_str("确定"),true,1,true,false,null,null);
	}
	
	public void dialog_yes_no(String msg){dialog_yes_no("询问",msg);}
	/**
	 * Both button labels are passed as one string joined by a newline.
	 */
	public void dialog_yes_no(String title,String msg){dialog_yes_no(title,msg,StringArray.from_str("确定\n取消"));}
	public void dialog_yes_no(String title,String msg,StringArray btns){dialog_yes_no(0,title,msg,btns,null);}
	public void dialog_yes_no(String msg,Json pms){dialog_yes_no(0,msg,pms);}
	public void dialog_yes_no(int id,String msg,Json pms){dialog_yes_no(id,"询问",msg,StringArray.from_str("确定\n取消"),pms);}
	public void dialog_yes_no(int id,String title,String msg,StringArray btns,Json pms){dialog_yes_no(id,title,msg,btns,1,pms);}
	public void dialog_yes_no(String msg,int back_count){dialog_yes_no(0,msg,back_count);}
	/**
	 * This form passes an empty Json rather than null as the extra parameters.
	 */
	public void dialog_yes_no(int id,String msg,int back_count){dialog_yes_no(id,"询问",msg,StringArray.from_str("确定\n取消"),back_count,new Json());}
	public void dialog_yes_no(int id,String title,String msg,StringArray btns,int back_count,Json pms){
		// Yes/no dialogs are never dismissable by touching outside; only a button closes them.
		dialog_create(id,title,msg,null,btns,false,back_count,true,false,null,pms);
	}
	
	
	public void dialog_item(StringArray items){dialog_item(items,null);}
	public void dialog_item(StringArray items,Json pms){dialog_item(0,items,pms);}
	public void dialog_item(int id,StringArray items,Json pms){dialog_item(id,"请选择",items,false,null,pms);}
	public void dialog_item(int id,String title,StringArray items,boolean item_chkbox,StringArray item_selected,Json pms){dialog_item(id,title,items,StringArray.from_str("取消"),item_chkbox,item_selected,pms);}
	public void dialog_item(int id,String title,StringArray items,StringArray btns,boolean item_chkbox,StringArray item_selected,Json pms){
		// Item menus have no body text and always use back_count 1, so dialog_item_onclick
		// receives the chosen index.
		dialog_create(id,title,null,items,btns,false,1,true,item_chkbox,item_selected,pms);
	}
	
	//dialog  返回函数，自己处理，默认是关闭对话框
	public void dialog_btn_onclick(int id,int item){dialog_btn_onclick(id,item,new Json());}
	/**
	 * Default button handler only closes the dialog; subclasses override this Json form and use id
	 * to tell dialogs apart and item for the pressed button.
	 */
	public void dialog_btn_onclick(int id,int item,Json json){dialog_hide();}
	//dialog  返回函数，自己处理，默认是关闭对话框
	public void dialog_item_onclick(int id,int item){dialog_item_onclick(id,item,new Json());}
	/**
	 * Default menu handler only closes the dialog; overrides receive the chosen item index and the
	 * pms passed at creation.
	 */
	public void dialog_item_onclick(int id,int item,Json json){dialog_hide();}
	
	
	public void dialog_loading(){dialog_loading("正在加载中...",true);}
	public void dialog_loading(String msg){dialog_loading(msg,true);}
	/**
	 * Replaces any open dialog with a progress dialog; if creating or showing it throws,
	 * dialog_hide clears the field so no half-built dialog is kept.
	 */
	public void dialog_loading(String msg,boolean isCanel){
		if(pdialog!=null){
			dialog_hide();
		}
		try {
			pdialog=Pdialog.create_progress(context,msg,isCanel);
			pdialog.show();
		} catch (Exception e) {
			dialog_hide();
		}
	}
	/**
	 * 显示等待框，直到函数执行结束
	 */
	public void dialog_waiting(Object obj,String method_name,String message,Object ... pms){dialog_waiting(true,obj,method_name,message,pms);}
	/**
	 * Shows the loading dialog, then calls the method by name on a worker and, when it returns,
	 * closes the dialog on the UI thread. The varargs array travels as one element, hence the
	 * Object[] cast.
	 */
	public void dialog_waiting(Boolean isCanel,Object obj,String method_name,String message,Object ... pms){
		dialog_loading(message,isCanel);
		// The target, the method name and the varargs array reach the thread as params[0],
		// params[1] and params[2].
		new Pthread(obj,method_name,pms){
			public void run(){
				Object obj=params[0];
				String method_name=(String)params[1];
				Object[] pms=(Object[]) params[2];
				// The named method runs on the worker thread, and dialog_hide is posted only after
				// it returns, so the loading dialog stays up for the whole call.
				MyApp.invoke_direct(obj,method_name,pms);
				MyApp.ui_handler.post(new Prunnable(){public void run(){dialog_hide();}});
			}
		};
	}
	public void dialog_calendar(int year,int month,int day,Object obj,String method_name){dialog_calendar(year,month,day,obj,method_name,null);}
	public void dialog_calendar(int year,int month,int day,Boolean is_show_time,Object obj,String method_name){dialog_calendar(year,month,day,is_show_time,obj,method_name,null);}
	public void dialog_calendar(int year,int month,int day,Object obj,String method_name,View view){dialog_calendar(year,month,day,false,obj,method_name,view);}
	public void dialog_calendar(int year,int month,int day,Boolean is_show_time,Object obj,String method_name,View view){
		hide_key();
		// Opens the calendar overlay, closing any earlier one; the ids looked up below all belong
		// to that layout.
		dialog_start(R.layout.dialog_calendar);
		
		CalendarWidget calendar=(CalendarWidget)overlay_dialog.view.findViewById(R.id.dialog_calendar);
		
		
		// Tapping a cell makes it the only selection. onstatus copies the widget's 0-based month
		// into the 1-based inputs and header, so month 0 shows as 1.
		calendar.event_listener=new CalendarWidget.EventListener(){
			public void onclick(CalendarWidget calendar,CalendarWidget.CalendarCell cell){
				calendar.select_none();
				calendar.select_cell(cell);
				calendar.refresh();
			}
			public void onstatus(CalendarWidget calendar){
				set_text(R.id.et_year,""+calendar.year);
				set_text(R.id.et_month,""+(calendar.month+1));
				set_text(R.id.calendar_month,calendar.year+"年"+(calendar.month+1)+"月");
			}
		};
		if(is_show_time){
			show(R.id.dialog_hour_minute);
			SimpleDateFormat formatter=new SimpleDateFormat("HH:mm");
			// Pre-fills the current time, for example "09:05" gives "09" and "05"; the watchers
			// then call dialog_calendar_time_input with 1 for the hour field and 2 for the minute
			// field.
			String[] hour_minute=formatter.format(System.currentTimeMillis()).split(":");
			set_text(R.id.et_hour,hour_minute[0]);
			set_text(R.id.et_minute,hour_minute[1]);
			on_text_changed(false,R.id.et_hour,context,"dialog_calendar_time_input",1);
			on_text_changed(false,R.id.et_minute,context,"dialog_calendar_time_input",2);
		}
		
		// The date is set before onstatus is called by hand, so the inputs and header show the
		// passed date at once; month is 0-based, as Calendar.MONTH gives it.
		calendar.year=year;
		calendar.month=month;
		calendar.select_none();
		calendar.select(year,month, day);
		calendar.refresh();
		calendar.event_listener.onstatus(calendar);
		
		//事件处理
		onclick(R.id.dialog_calendar_prev,calendar,"month_prev");
		onclick(R.id.dialog_calendar_next,calendar,"month_next");
		// Tapping the header swaps it for the year and month inputs and attaches watchers that
		// call dialog_calendar_input with the field number and the calendar.
		onclick(R.id.layout_calendar_month,new PclickListener(calendar){
			public void onclick(){
				on_text_changed(false,R.id.et_year,context,"dialog_calendar_input",1,params[0]);
				on_text_changed(false,R.id.et_month,context,"dialog_calendar_input",2,params[0]);
				hide(R.id.layout_calendar_month);
				show(R.id.layout_year_month);
				set_focus(R.id.et_year);
			}
		});
		onclick(R.id.btn_selected_ym,this,"dialog_calendar_input_ok",calendar);
		// Shows the cancel button with the plain close listener; the onclick at the end of this
		// method then replaces it with one that reports the starting date.
		dialog_show_button(R.id.dialog_cancel,null);
		// params holds the calendar, target object, method name, optional view and the show-time
		// flag, in that order.
		onclick(R.id.dialog_ok,new PclickListener(calendar,obj,method_name,view,is_show_time){
			public void onclick(){
				// -1 doubles as "nothing entered", because Str.to_i returns it as the default. For
				// example an empty hour asks for input, and "24" is cleared as out of range.
				int hour=-1,minute=-1;
				Boolean is_show_time=(Boolean)params[4];
				if(is_show_time){
					PeditText et_hour=(PeditText)find(R.id.et_hour);
					// Watchers are removed before validating, so the set_text calls that clear a
					// bad value do not run dialog_calendar_time_input.
					et_hour.clearTextChangedListeners();
					PeditText et_minute=(PeditText)find(R.id.et_minute);
					et_minute.clearTextChangedListeners();
					hour=Str.to_i(get_text(et_hour),-1);
					if(hour==-1){
						MyApp.toast("请输入小时");
						set_focus(R.id.et_hour);
						return;
					}else if(hour<0 || hour>23){
						MyApp.toast("小时必须在0-23之间");
						set_text(R.id.et_hour,"");
						set_focus(R.id.et_hour);
						return;
					}else{
						minute=Str.to_i(get_text(et_minute),-1);
						if(minute==-1){
							MyApp.toast("请输入分钟");
							set_focus(R.id.et_minute);
							return;
						}else if(minute<0 || minute>59){
							MyApp.toast("分钟必须在0-59之间");
							set_text(R.id.et_minute,"");
							set_focus(R.id.et_minute);
							return ;
						}
					}
				}
				hide_key();
				CalendarWidget calendar=(CalendarWidget)params[0];
				Object obj=params[1];
				String method_name=(String)params[2];
				// The first selected date is read before dialog_end removes the overlay that holds
				// the widget.
				CalendarWidget.Date date=calendar.get_selected_dates()[0];
				dialog_end();
				View view=(View)params[3];
				// The callback's argument list depends on the view and the time flag: (year,
				// month, day), plus the view if one was given, plus hour and minute if time is
				// shown. Month is passed as the widget reports it.
				if(view==null){
					if(is_show_time)
						MyApp.invoke_direct(obj,method_name,date.year,date.month,date.day,hour,minute);
					else
						MyApp.invoke_direct(obj,method_name,date.year,date.month,date.day);
				}else{
					if(is_show_time)
						MyApp.invoke_direct(obj,method_name,date.year,date.month,date.day,view,hour,minute);
					else
						MyApp.invoke_direct(obj,method_name,date.year,date.month,date.day,view);
				}
			}
		});
		// Cancel calls the same method with the starting year, month and day only, so the target
		// needs a three-int form even when a view or time is used.
		onclick(R.id.dialog_cancel,new PclickListener(obj,method_name,year,month,day){
			public void onclick(){
				dialog_end();
				Object obj=params[0];
				String method_name=(String)params[1];
				Integer year=(Integer)params[2];
				Integer month=(Integer)params[3];
				Integer day=(Integer)params[4];
				MyApp.invoke_direct(obj,method_name,year,month,day);
			}
		});
	}
	public void dialog_calendar(Object obj,String method_name){dialog_calendar(obj,method_name,(View)null);}
	public void dialog_calendar(Object obj,String method_name,Boolean is_show_time){dialog_calendar(obj,method_name,null,is_show_time);}
	public void dialog_calendar(Object obj,String method_name,View view){dialog_calendar(obj,method_name,view,false);}
	/**
	 * Defaults to today; Calendar.MONTH is 0-based, so March gives 2.
	 */
	public void dialog_calendar(Object obj,String method_name,View view,Boolean is_show_time){
		Calendar today=Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		int year=today.get(Calendar.YEAR);
		int month=today.get(Calendar.MONTH);
		int day=today.get(Calendar.DAY_OF_MONTH);
		dialog_calendar(year,month,day,is_show_time,obj, method_name,view);
	}
	
	/**
	 * Confirms typed year and month: the year must be 1900 to 2049 and the month 1 to 12. The
	 * widget gets month-1 and keeps the selected day, so 2024 and 2 with day 15 selected moves to
	 * widget month 1, day 15.
	 */
	public void dialog_calendar_input_ok(CalendarWidget calendar){
		String str_year=get_text(R.id.et_year);
		if(Str.isEmpty(str_year)){
			MyApp.toast("请输入年");
		}else{
			String str_month=get_text(R.id.et_month);
			if(Str.isEmpty(str_month)){
				MyApp.toast("请输入月");
			}else{
				int year=Integer.parseInt(str_year);
				if(year<1900){
					MyApp.toast("年份必须在1900以后");
				}else if(year>2049){
					MyApp.toast("年份必须在2049以内");
				}else{
					int month=Integer.parseInt(str_month);
					if(month<1||month>12){
						MyApp.toast("月份有误");
					}else{
						hide_key();
						hide(R.id.layout_year_month);
						show(R.id.layout_calendar_month);
						set_text(R.id.calendar_month,year+"年"+month+"月");
						int day=calendar.get_selected_dates()[0].day;
						calendar.year=year;
						calendar.month=month-1;
						calendar.select_none();
						calendar.select(year,month-1, day);
						calendar.refresh();
						
						// The watchers are dropped once the header is back, so later edits to
						// these hidden inputs no longer move the calendar.
						PeditText et_year=(PeditText)find(R.id.et_year);
						et_year.clearTextChangedListeners();
						PeditText et_month=(PeditText)find(R.id.et_month);
						et_month.clearTextChangedListeners();
					}
				}
			}
		}
	}
	/**
	 * Watcher for the year and month inputs that moves the widget while typing. It does nothing
	 * until the year is between 1901 and 2049, so a partial "202" is ignored.
	 */
	public void dialog_calendar_input(int field,CalendarWidget calendar){
		int year=0,month=0;
		String str_year=get_text(R.id.et_year);
		String str_month=get_text(R.id.et_month);
		if(!Str.isEmpty(str_year))year=Integer.parseInt(str_year);
		if(!Str.isEmpty(str_month))month=Integer.parseInt(str_month);
		
		if(year<=1900||year>=2050)return;
		
		// A full year typed into the year field moves focus on to the month field.
		if(field==1){
			set_focus(R.id.et_month);
		}
		// A month above 12 is rewritten to "12", which fires this watcher again with a valid
		// month.
		if(month>12){
			set_text(R.id.et_month,"12");
		}
		// For example year 2024 and month 3 show widget month 2, keeping the selected day.
		if(month>0&&month<13){
			calendar.year=year;
			calendar.month=month-1;
			int day=calendar.get_selected_dates()[0].day;
			calendar.select_none();
			calendar.select(year,month-1, day);
			calendar.refresh();
		}
	}
	/**
	 * Watcher for the hour (field 1) and minute (field 2) inputs.
	 */
	public void dialog_calendar_time_input(int field){
		int hour=0,minute=0;
		String str_hour=get_text(R.id.et_hour);
		String str_minute=get_text(R.id.et_minute);
		if(!Str.isEmpty(str_hour))hour=Integer.parseInt(str_hour);
		if(!Str.isEmpty(str_minute))minute=Integer.parseInt(str_minute);
		if(field==1){
			if(hour>23){
				set_text(R.id.et_hour,"23");
			}else if(str_hour.length()>1||str_hour.length()==1&&hour>2){
				set_focus(R.id.et_minute);
			}
		}else if(field==2){
			if(minute>59){
				// A minute above 59 is reset to "00".
				set_text(R.id.et_minute,"00");
			}
		}
	}
	/**
	 * 针对dialog 中断按钮的操作
	 * 
	 * @param button_id
	 */
	public void dialog_hide_button(int button_id){
		// Does nothing when no overlay is open or the id is not in it.
		if(overlay_dialog.view!=null){
			View v=overlay_dialog.view.findViewById(button_id);
			if(v!=null){
				v.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Holds the overlay root added by dialog_start; a null view means no overlay is showing.
	 */
	public final OverlayDialog overlay_dialog=new OverlayDialog(); 
	/**
	 * Shared listener that just closes the overlay, used by dialog_show_button when no listener is
	 * given.
	 */
	public final PclickListener overlay_dialog_end_listener=new PclickListener(){public void onclick(){dialog_end();}};
	public void dialog_show_button(int button_id,PclickListener listener){
		if(overlay_dialog.view!=null){
			if(listener==null){
				listener=overlay_dialog_end_listener;
			}
			View v=overlay_dialog.view.findViewById(button_id);
			if(v!=null){
				v.setOnClickListener(listener);
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets text reflectively, so any view with setText(CharSequence) works. Empty text hides the
	 * view instead, and failures are only logged.
	 */
	public void dialog_show_text(int text_view_id,String text){
		log(""+overlay_dialog.view+" "+text);
		if(overlay_dialog.view!=null){
			View v=overlay_dialog.view.findViewById(text_view_id);
			log(" "+(v==null?false:true));
			if(v!=null){
				if(!Str.isEmpty(text)){
					try {
						Method method=v.getClass().getMethod("setText",CharSequence.class);
						method.invoke(v,text);
						log("yes");
					} catch (Exception e) {
						log(" "+e);
					}
				}else{
					v.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * 启动弹出对话框
	 * @param overlay_layout_id
	 */
	public View dialog_start(int overlay_layout_id){return dialog_start(overlay_layout_id,true);}
	/**
	 * Adds the app_dialog frame to the content FrameLayout above the activity's views, then
	 * inflates the given layout into it. autoend decides whether Back closes it.
	 */
	public View dialog_start(int overlay_layout_id,boolean autoend){
		dialog_end();
		FrameLayout root=(FrameLayout)findViewById(android.R.id.content);
		View.inflate(context,R.layout.app_dialog,root);
		//overlay_layout_id has "id=dialog" in this layout root
		View v=inflate(overlay_layout_id,R.id.dialog);
		// The overlay root is the dialog_wrapper view, and dialog_end removes exactly this view
		// from its parent.
		overlay_dialog.view=find(R.id.dialog_wrapper);
		overlay_dialog.autoend=autoend;
		return v;
	}
	/** 放在子线程里面无效，子线程中需要用dialog_end(true) */
	public void dialog_end(){dialog_end(false);}
	/** 放在子线程里，需要用ensure_ui_thread */
	public void dialog_end(boolean ensure_ui_thread){
		if(overlay_dialog.view!=null){
			if(!ensure_ui_thread){
				// Removal errors are swallowed, for example when the view has already been
				// detached.
				try{((ViewGroup)overlay_dialog.view.getParent()).removeView(overlay_dialog.view);}catch(Exception e){}
			}else{
				// Removal is handed to MyApp.invoke with the view captured now, because the field
				// is nulled below before the runnable runs.
				MyApp.invoke(new Prunnable(overlay_dialog.view){
					public void run(){
						try {
							View v=(View)params[0];
							((ViewGroup)v.getParent()).removeView(v);
						} catch (Exception e) {
						}
					}
				});
			}
			// Cleared on the calling thread at once, so visible() reports false even before a
			// posted removal runs.
			overlay_dialog.view=null;
			if(lookNumsHandler!=null && lookNumsRunnable!=null){
				lookNumsHandler.removeCallbacks(lookNumsRunnable);
			}
		}
	}
	/**
	 * Overlay state kept per activity: the current root view and whether Back should close it.
	 */
	static class OverlayDialog{
		View view=null;
		public boolean visible(){return view!=null;}
		boolean autoend=true;
	}
	/**
	 * While an overlay shows, Back is always consumed, but it closes the overlay only when autoend
	 * is set. Otherwise it goes to onback.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Keys other than Back return false here.
		boolean res=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(overlay_dialog.visible()){
				if(overlay_dialog.autoend)dialog_end();
				res=true;
			}else{
				// With no overlay open, Back goes to onback(0), whose default finishes the
				// activity.
				res=onback(0);
			}
		}
		return res;
	}
	
	
	
	
	/**
	 * Request codes for startActivityForResult; on_activity_result handles these and passes any
	 * other code to onactivityresult.
	 */
	protected static final int UPLOAD_PHOTO_ZOOM=8650;
	protected static final int UPLOAD_FILE_AUDIO=8651;
	protected static final int UPLOAD_FILE_VIDEO=8652;
	protected static final int UPLOAD_FILE_CAMERA=8653;
	protected static final int UPLOAD_FILE_FOLDER=8654;
	protected static final int UPLOAD_FILE_LIST=8655;
	protected static final int UPLOAD_FILE_REMOTE=8656;
	/**
	 * Set when the camera starts and read again in the result to find the captured file.
	 */
	private String camera_image_name="";
	public int current_file_count=0;
	public int max_file_count=5;
	public void start_activity_camera(){
		// Each launch uses a fresh uuid name, and any file with that name is deleted first, so
		// finding it in the result means the camera wrote it.
		camera_image_name="camera_"+Str.uuid()+".jpg";
		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file_pic=new File(Pfile.upload,camera_image_name);
		if(file_pic.exists())file_pic.delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file_pic));
		startActivityForResult(intent,UPLOAD_FILE_CAMERA);
	}
	public void start_activity_file(){
		Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Accepts any content type and offers only openable items.
		intent.setType("*/*");
		startActivityForResult(intent,UPLOAD_FILE_FOLDER);
	}
	/**
	 * Receives full paths of picked files; the default does nothing.
	 */
	public void onlocalfiles(String ... image_file){}
	@Override
	public void onresult(int requestCode,Intent data){}
	public void onactivityresult(int requestCode,Intent data){}
	
	@Override
	public void on_activity_result(int requestCode,Intent data){
		// These four codes carry a "files" extra of newline-separated paths, so "a.jpg\nb.jpg"
		// becomes two entries.
		if(requestCode==UPLOAD_FILE_LIST ||requestCode==UPLOAD_FILE_VIDEO||requestCode==UPLOAD_FILE_AUDIO || requestCode==UPLOAD_FILE_REMOTE){
			log(data.getStringExtra("files"));
			onlocalfiles(data.getStringExtra("files").split("\n"));
		}else if(requestCode==UPLOAD_FILE_FOLDER){
			Uri fileUri=data.getData();
			if(fileUri!=null){
				String[] columns={MediaStore.Images.Media.DATA};
				// Resolves a content URI to a file path through the DATA column, falling back to
				// the URI's own path when no cursor, column, row or path comes back. onlocalfiles
				// gets the path only if that file exists.
				Cursor cur=managedQuery(fileUri,columns,null,null,null);
				String filePath=null;
				if(cur!=null){
					int column_index=cur.getColumnIndex(MediaStore.Images.Media.DATA);
					if(column_index>=0 && cur.moveToFirst())filePath=cur.getString(column_index);
				}
				if(filePath==null){
					filePath=fileUri.getPath();
				}
				log("upimg1",filePath);
				File file_pic=new File(filePath);
				if(file_pic.exists())onlocalfiles(filePath);
			}
		}else if(requestCode==UPLOAD_FILE_CAMERA){
			File file_pic=new File(Pfile.upload,camera_image_name);
			// The path passed on is the upload folder string joined directly with the file name.
			if(file_pic.exists())onlocalfiles(Pfile.upload+camera_image_name);
		}else{
			onactivityresult(requestCode,data);
		}
	}
	public void load_data_err(String result){
	}
	public void databand(Json json){
	}
	/**
	 * Sets the cache name and binds the stored copy at once, so saved data can show before a
	 * server reply.
	 */
	public void load_cache_data(String name){
		cache_name=name;
		load_data();
	}
	public void load_data(){
		cache_data=MyApp.get(cache_name);
		Json json=Json.parse(cache_data);
		// Stored data is bound only when its "i" field is 0.
		if(json.num("i")==0)databand(json);
	}
	public void load_data(String data){
		load_data(data,cache_name);
	}
	public void load_data(String data,boolean force_refresh){
		load_data(data,cache_name,force_refresh);
	}
	public void load_data(String data,String temp_cache_name){
		load_data(data,temp_cache_name,false);
	}
	/**
	 * When the name matches cache_name and the data equals cache_data, nothing is stored and
	 * binding happens only if forced. Otherwise the data becomes cache_data, is stored under a
	 * non-empty name and is bound, so the same response arriving twice binds once.
	 */
	public void load_data(String data,String temp_cache_name,boolean force_refresh){
		log(temp_cache_name,data);
		if(!Str.isEmpty(temp_cache_name) && temp_cache_name.equals(cache_name) && data.equals(cache_data)){
			if(force_refresh)databand(Json.parse(cache_data));
		}else{
			cache_data=data;
			if(!Str.isEmpty(temp_cache_name))MyApp.set(temp_cache_name,data);
			databand(Json.parse(data));
		}
	}
	public void get_server_data(String url){get_server_data(url,new Json());}
	public void get_server_data(String url,Json json){get_server_data(url,json,false);}
	public void get_server_data(String url,Json json,boolean force_refresh){
		new Pthread(url,json,force_refresh){
			public void run(){
				Json json=(Json)params[1];
				// Defaults the request to "get" unless the caller set _method.
				if(Str.isEmpty(json.str("_method")))json.set("_method","get");
				// A forced refresh leaves out cache_key.
				if(!(Boolean)params[2] && !Str.isEmpty(cache_key))json.set("cache_key",cache_key);
				final String result=MyApp.http_get((String)params[0],json);
				MyApp.ui_handler.post(new Prunnable(result,params[2]){
					public void run(){
						dialog_hide();
						final String result=(String)params[0];
						boolean force_refresh=(Boolean)params[1];
						// A null result or the literal "cache" ends here with no binding, unless
						// force_refresh is set, in which case it goes on to parsing.
						if((result==null || result.equals("cache")) && !force_refresh)return;
						Json json=get_data(result);
						// Success needs "code" 0; the response then goes through load_data under
						// cache_name with the same force flag.
						if(json.num("code")==0){
							cache_key=json.str("cache_key");
							load_data(result,force_refresh);
						}else{
							// On error, a non-empty "s" message is toasted; load_data_err runs in
							// every error case.
							if(!Str.isEmpty(json.str("s"))){
								MyApp.log(result);
								MyApp.toast(json.str("s"));
							}else if(!SysAction.networkAvailable(context) || !Str.isEmpty(result)){
							}
							load_data_err(result);
						}
					}
				});
			}
		};
	}

	public void submit_server_data(String url,Json json){submit_server_data(url, json, cache_name);}
	/**
	 * Posts with MyApp.http and stores a successful reply under temp_cache_name, which may differ
	 * from cache_name.
	 */
	public void submit_server_data(String url,Json json,String temp_cache_name){
		new Pthread(url,json,temp_cache_name){
			public void run(){
				Json json=(Json)params[1];
				String result=MyApp.http((String)params[0],json);
				MyApp.ui_handler.post(new Prunnable(result,params[2]){
					public void run(){
						dialog_hide();
						String result=(String)params[0];
						if(result==null || result.equals("cache"))return;
						Json json=Json.parse(result);
						// Success here is "i" equal to 0; otherwise the "s" message goes through
						// err() into a toast.
						if(json.num("i")==0){
							cache_key=json.str("cache_key");
							load_data(result,""+params[1]);
						}else{
							MyApp.log(result);
							MyApp.toast(err(json.str("s")));
						}
					}
				});
			}
		};
	}
	public void submit_data(Json json,String method_name){submit_data("/a/user.aspx",json,method_name);}
	/**
	 * On success calls the named method on this activity with the parsed Json; an empty name skips
	 * the call. Errors are toasted as in submit_server_data.
	 */
	public void submit_data(String url,Json json,String method_name){
		new Pthread(url,json,method_name){
			public void run(){
				Json json=(Json)params[1];
				String result=MyApp.http((String)params[0],json);
				MyApp.ui_handler.post(new Prunnable(result,params[2]){
					public void run(){
						dialog_hide();
						String result=(String)params[0];
						Json json=Json.parse(result);
						String method_name=params[1]+"";
						if(json.num("i")==0){
							if(!Str.isEmpty(method_name))MyApp.invoke_direct(context,method_name,json);
						}else{
							MyApp.log(result);
							MyApp.toast(err(json.str("s")));
						}
					}
				});
			}
		};
	}
	public void login(){login(false);}
	public void login(boolean is_finish){
		
	}
	/**
	 * Calls login() and then finishes this activity.
	 */
	public void logout(){
		login();
		finish();
	}
	public void finish_anim(){
		finish();
		zoomin_out();
	}
	/**
	 * Applies the zoom enter and exit animations to the transition that finish starts.
	 */
	public void zoomin_out(){
		overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
	}
	@Override
	public void ondestroy(){
		// Closes any pop-up dialog while the activity is destroyed.
		dialog_hide();
	}
	
	/**
	 * The resource image shows while loading and on failure. A null view or empty url returns at
	 * once and leaves the view unchanged.
	 */
	public void showImage(int resource_id,String url,ImageView image){	    
	    if(image==null||Str.isEmpty(url))return;
	    DisplayImageOptions options=new DisplayImageOptions.Builder().showImageOnLoading(resource_id)
	        .showImageOnFail(resource_id)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .bitmapConfig(Bitmap.Config.RGB_565).build();
	    ImageLoader imageLoader=ImageLoader.getInstance();
	    imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	    imageLoader.displayImage(url, image,options);
	  }
	/**
	 * Same as the form above, with corners rounded by roundPixels.
	 */
	public void showImage(int resource_id,String url,ImageView image,int roundPixels){   
	    if(image==null||Str.isEmpty(url))return;
	    DisplayImageOptions options=new DisplayImageOptions.Builder().showImageOnLoading(resource_id)
	        .showImageOnFail(resource_id)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .displayer(new RoundedBitmapDisplayer(roundPixels))
	        .bitmapConfig(Bitmap.Config.RGB_565).build();
	    ImageLoader imageLoader=ImageLoader.getInstance();
	    imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	    imageLoader.displayImage(url, image,options);
	}
	/**
	 * Clears both the memory and the disk image caches.
	 */
	public void clearImage(){
		ImageLoader imageLoader=ImageLoader.getInstance();
		imageLoader.clearMemoryCache();
	    imageLoader.clearDiskCache();
	}

	/**
	 * Fetches numbers on a private HandlerThread, builds a grid with each number in a cell, and
	 * colours the cell matching luck_num red. The grid is passed to lookNumShow through
	 * MyApp.invoke. On failure it posts a toast with "msg" or a default text.
	 */
	public void lookNums(String url, final String title, final String buy_count, final String luck_num){
		dialog_loading();
		HandlerThread thread=new HandlerThread("lookNumsThread");
        thread.start();
        lookNumsRunnable=new Prunnable(url,title,buy_count,luck_num){
        	public void run(){
        		Json json=Json.parse(MyApp.http_get(""+params[0]));
        		if(json.num("code")==0){
        			// Cells per row come from screen width less 80dp, divided by 70dp. For example
        			// 1080px at 3 pixels per dp gives (1080-240)/210 = 4.
        			int row_num=(MyApp.screen_width-MyApp.dip2pix(80))/MyApp.dip2pix(70);
        			LinearLayout layout_luck_num=createLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.VERTICAL);
        			Object[] objs=json.arr("msg");
        			if(objs.length>0){
        				ArrayList<View> views=new ArrayList<View>();
        				LinearLayout.LayoutParams layout_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        				layout_params.setMargins(0, 0, 0, 0);
        				// Equal weight lets the cells share each row's width evenly.
        				layout_params.weight=1;
        				View view;
        				String luck_num=(String)params[3];
        				for(Object j:objs){
        					view=MyApp.inflate(R.layout.app_list_text_tip_head);
        					view.setLayoutParams(layout_params);
        					set_text(view.findViewById(R.id.tip),j+"");
        					if(luck_num.equals(j.toString()))((TextView)view.findViewById(R.id.tip)).setTextColor(Color.RED);
        					views.add(view);
        				}
        				if(views.size()>0){
        					int ico_num = 0;
        					LinearLayout lay = null;
        					boolean is_add_view=false;
        					for(int i=0;i<views.size();i++){
        						// A new horizontal row starts whenever the count wraps to 0, and a
        						// full row is added as soon as it holds row_num cells.
        						if(ico_num%row_num==0){
        							lay = createLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.HORIZONTAL);
        							is_add_view=false;
        						}
        						lay.addView(views.get(i));
        						ico_num++;
        						if(ico_num==row_num){
        							ico_num=0;
        							layout_luck_num.addView(lay);
        							is_add_view=true;
        						}
        					}
        					// A part-filled last row is padded with empty weighted views so its
        					// cells keep the same width; 10 numbers at 4 per row give rows of 4,
        					// 4, then 2 plus 2 spacers.
        					if(!is_add_view){
        						for(int i=0;i<row_num-ico_num;i++){
        							view=new View(context);
            						view.setLayoutParams(layout_params);
        							lay.addView(view);
        						}
        						layout_luck_num.addView(lay);
        					}
        				}
        			}
        			MyApp.invoke(context, "lookNumShow", ""+params[1], ""+params[2], layout_luck_num);
        		}else{
        			MyApp.ui_handler.post(new Prunnable(json.str("msg","数据获取失败")){
						public void run(){
							dialog_hide();
							MyApp.toast(""+params[0]);
						}
					});
        		}
        	}
        };
        if(lookNumsHandler!=null)lookNumsHandler.removeCallbacks(lookNumsRunnable);
        // The handler is kept in a field so dialog_hide and dialog_end can remove the request
        // before it starts.
        lookNumsHandler=new Handler(thread.getLooper());
        lookNumsHandler.post(lookNumsRunnable);
        // Queued after the request, this ends the thread whether the request ran or was removed.
        lookNumsHandler.post(new Prunnable(thread){public void run(){((HandlerThread)params[0]).quit();}});
	}
	/**
	 * Same grid as lookNums, fetched on a Pthread and built on the UI thread, without highlighting
	 * a number; it calls lookNumShow directly.
	 */
	public void lookNums_bak(String url, String title, String buy_count){
		dialog_loading();
		new Pthread(url,title,buy_count){
			public void run(){
				String result=MyApp.http_get(""+params[0]);
				MyApp.ui_handler.post(new Prunnable(result,params[1],params[2]){
					public void run(){
						Json json=Json.parse(""+params[0]);
						if(json.num("code")==0){
							int row_num=(MyApp.screen_width-MyApp.dip2pix(80))/MyApp.dip2pix(70);
							LinearLayout layout_luck_num=createLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.VERTICAL);
							Object[] objs=json.arr("msg");
		        			if(objs.length>0){
		        				ArrayList<View> views=new ArrayList<View>();
		        				LinearLayout.LayoutParams layout_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        				layout_params.setMargins(0, 0, 0, 0);
		        				layout_params.weight=1;
		        				View view;
		        				for(Object j:objs){
		        					view=MyApp.inflate(R.layout.app_list_text_tip_head);
		        					view.setLayoutParams(layout_params);
		        					set_text(view.findViewById(R.id.tip),j+"");
		        					views.add(view);
		        				}
		        				if(views.size()>0){
		        					int ico_num = 0;
		        					LinearLayout lay = null;
		        					boolean is_add_view=false;
		        					for(int i=0;i<views.size();i++){
		        						if(ico_num%row_num==0){
		        							lay = createLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.HORIZONTAL);
		        							is_add_view=false;
		        						}
		        						lay.addView(views.get(i));
		        						ico_num++;
		        						if(ico_num==row_num){
		        							ico_num=0;
		        							layout_luck_num.addView(lay);
		        							is_add_view=true;
		        						}
		        					}
		        					if(!is_add_view){
		        						for(int i=0;i<row_num-ico_num;i++){
		        							view=new View(context);
		            						view.setLayoutParams(layout_params);
		        							lay.addView(view);
		        						}
		        						layout_luck_num.addView(lay);
		        					}
		        				}
		        			}
							lookNumShow(""+params[1],""+params[2],layout_luck_num);
						}else{
							dialog_hide();
							MyApp.toast(json.str("msg","数据获取失败"));
						}
					}
				});
			}
		};
	}
	/**
	 * Replaces the current pop-up with one that holds the number grid, the title and the count
	 * text, and a single button.
	 */
	public void lookNumShow(String looknum_title,String looknum_count,LinearLayout layout_luck_num){
		dialog_hide();
		pdialog=Pdialog.create_dialog_view(context,0,looknum_title,"参与 "+looknum_count+" 次，夺宝号码：",300,layout_luck_num,StringArray.from_str("确定"),false,1,true,false,null,null);
		dialog_show();
	}
}
