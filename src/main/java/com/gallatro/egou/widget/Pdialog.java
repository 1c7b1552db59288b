/*
 * Builds the app's custom dialogs through static factories: a progress dialog with an optional
 * message, a dialog with text rows (optionally with check boxes) and buttons, and a variant that
 * places a caller-supplied View in the scroll area. Each factory stores its result in the one
 * static custom_dialog, so every call replaces the earlier reference. Row and button clicks go
 * through MyApp.invoke to the context object by method name, passing the dialog id, the index and
 * the optional pms. The progress flag and the back-press counters are static, so all dialogs share
 * them.
 */
package com.gallatro.egou.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.gallatro.egou.R;
import com.gallatro.egou.common.MyApp;

/**
 * 自定义 Dialog 框
 */
public class Pdialog extends Dialog {
    public Pdialog(Context context) {
        super(context);
    }
	public Pdialog(Context context, int theme) {
		super(context, theme);
	}	
	/**
	 * 自定义 静态 进度条对话框
	 * */
	private static boolean progress_status=false;
	/**
	 * Holds whichever dialog was created last by any factory; each factory call overwrites it.
	 */
	private static Pdialog custom_dialog=null;
	public static Pdialog create_progress(Context context,String msg,boolean isCanel)
	{
		progress_status=true;
		custom_dialog=new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.drawable.dialog_progress);		
		// The message view is only touched when msg is non-empty; otherwise the layout's own text
		// stays.
		if(!Str.isEmpty(msg)){
			TextView textView=(TextView)custom_dialog.findViewById(R.id.tv_loadingmsg);
			textView.setText(msg);
		}
		WindowManager.LayoutParams params=custom_dialog.getWindow().getAttributes();
		params.gravity=Gravity.CENTER;
		custom_dialog.setCancelable(isCanel);		
		return custom_dialog;		
	}
	public static ProgressDialog create_progress_num(Context context,boolean isCanel){
		return null;
	}
	/**
	 * id is passed back to every callback. items become tappable rows and btns become equal-weight
	 * buttons. With back_count above 0, the back key dismisses only after that many presses.
	 * item_selected lists the row indexes to pre-check when item_chkbox is true.
	 */
	public static Pdialog create_dialog(Context context,int id,String title,String body,StringArray items,StringArray btns,boolean isCanel,int back_count,boolean btn_cannel_colse,boolean item_chkbox,StringArray item_selected,final Json pms){
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog);		
		custom_dialog.setCancelable(isCanel);
		if(!Str.isEmpty(title)){
			TextView tv=(TextView)custom_dialog.findViewById(R.id.tv_title);
			tv.setText(title);
			tv.setVisibility(View.VISIBLE);
		}
		if(!Str.isEmpty(body)){
			TextView tv=(TextView)custom_dialog.findViewById(R.id.tv_body);
			tv.setText(body);
			tv.setVisibility(View.VISIBLE);
		}
		if(items!=null && items.size()>0){
			custom_dialog.findViewById(R.id.scroll_items).setVisibility(View.VISIBLE);
			LinearLayout layout_items=(LinearLayout)custom_dialog.findViewById(R.id.layout_items);
			for(int i=0;i<items.size();i++){
				View item=MyApp.inflate(R.layout.dialog_item_text_2);
				// Only the first row, and likewise the first button, gets the gray background.
				if(i==0){
					item.setBackgroundResource(R.drawable.btn_bg_gray);
				}
				((TextView)item.findViewById(R.id.tv_text)).setText(items.get(i));
				if(item_chkbox){
					PcheckBoxImage chk=(PcheckBoxImage)item.findViewById(R.id.chk_item);
					chk.setVisibility(View.VISIBLE);
					if(item_selected!=null && item_selected.size()>0){
						// The selected indexes are read again for every row. With item_selected
						// [0,2], rows 0 and 2 are checked and row 1 is not; indexes outside the
						// row range match no row.
						int[] selected=item_selected.to_int();
						for(int index:selected){
							if(i==index){
								chk.check();
								break;
							}
						}
					}
				}
				// PclickListener keeps context, id, row index and pms as params[0..3].
				// dialog_item_onclick receives pms as a fourth argument only when it is non-null,
				// and gets three arguments otherwise.
				item.setOnClickListener(new PclickListener(context,id,i,pms){
					@Override
					public void onclick() {
						if(params[3]!=null){
							MyApp.invoke(params[0],"dialog_item_onclick", params[1],params[2], params[3]);
						}else{
							MyApp.invoke(params[0],"dialog_item_onclick", params[1],params[2]);	
						}
					}
				});
				layout_items.addView(item);
			}

		}
		if(btns!=null && btns.size()>0){
			LinearLayout layout_btns=(LinearLayout)custom_dialog.findViewById(R.id.layout_btns);
			layout_btns.setVisibility(View.VISIBLE);
			for(int i=0;i<btns.size();i++){				
				View item=MyApp.inflate(R.layout.dialog_item_text_1);
				LinearLayout.LayoutParams layout_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout_params.weight=1;
				item.setLayoutParams(layout_params);
				if(i==0){
					item.setBackgroundResource(R.drawable.btn_bg_gray);
				}
				((TextView)item.findViewById(R.id.tv_text)).setText(btns.get(i));
				// params[4] is true only for a button labelled "取消" when btn_cannel_colse is set.
				// That button, or any button when id is -1, calls dialog_hide instead of
				// dialog_btn_onclick.
				item.setOnClickListener(new PclickListener(context,id,i,pms,btn_cannel_colse && btns.get(i).equals("取消")){
					@Override
					public void onclick() {
						if((int)params[1]==-1 || (boolean)params[4]){
							MyApp.invoke(params[0],"dialog_hide");
						}else{
							if(params[3]!=null){
								MyApp.invoke(params[0],"dialog_btn_onclick", params[1],params[2], params[3]);
							}else{
								MyApp.invoke(params[0],"dialog_btn_onclick", params[1],params[2]);
							}
						}
					}
				});
				layout_btns.addView(item);
			}
		}
		// The counters are static, so a later dialog created with back_count also resets the count
		// seen by an earlier dialog's listener. For example, with back_count 2 the first back
		// press returns false and leaves the default handling to run; the second press dismisses
		// the dialog and consumes the key.
		if(back_count>0){
			back_count_all=back_count;
			back_count_c=0;
			custom_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						back_count_c+=1;
						if(back_count_c>=back_count_all){
							dialog.dismiss();
							return true;
						}
					}
					return false;
				}
			});
		}
		return custom_dialog;
	}
	/**
	 * Works the same way as create_dialog, except that the scroll area holds the supplied items
	 * view instead of generated rows.
	 */
	public static Pdialog create_dialog_view(Context context, int id, String title, String body, int scroll_height, View items, StringArray btns, boolean isCanel, int back_count, boolean btn_cannel_colse, boolean item_chkbox, StringArray item_selected, final Json pms){
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog);
		custom_dialog.setCancelable(isCanel);
		if(!Str.isEmpty(title)){
			TextView tv=(TextView)custom_dialog.findViewById(R.id.tv_title);
			tv.setText(title);
			tv.setVisibility(View.VISIBLE);
		}
		if(!Str.isEmpty(body)){
			TextView tv=(TextView)custom_dialog.findViewById(R.id.tv_body);
			tv.setText(body);
			tv.setVisibility(View.VISIBLE);
		}
		if(items!=null){
			ScrollView sv=(ScrollView)custom_dialog.findViewById(R.id.scroll_items);
			sv.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams sv_layout=sv.getLayoutParams();
			// scroll_height goes straight into the layout height, so it is a pixel value or a
			// LayoutParams constant such as WRAP_CONTENT.
			sv_layout.height=scroll_height;
			sv.setLayoutParams(sv_layout);
			LinearLayout layout_items=(LinearLayout)custom_dialog.findViewById(R.id.layout_items);
			// The layout's existing children are cleared so that only the supplied view is shown.
			layout_items.removeAllViews();
			layout_items.addView(items);
		}
		if(btns!=null && btns.size()>0){
			LinearLayout layout_btns=(LinearLayout)custom_dialog.findViewById(R.id.layout_btns);
			layout_btns.setVisibility(View.VISIBLE);
			for(int i=0;i<btns.size();i++){
				View item=MyApp.inflate(R.layout.dialog_item_text_1);
				LinearLayout.LayoutParams layout_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout_params.weight=1;
				item.setLayoutParams(layout_params);
				if(i==0){
					item.setBackgroundResource(R.drawable.btn_bg_gray);
				}
				((TextView)item.findViewById(R.id.tv_text)).setText(btns.get(i));
				item.setOnClickListener(new PclickListener(context,id,i,pms,btn_cannel_colse && btns.get(i).equals("取消")){
					@Override
					public void onclick() {
						if((int)params[1]==-1 || (boolean)params[4]){
							MyApp.invoke(params[0],"dialog_hide");
						}else{
							if(params[3]!=null){
								MyApp.invoke(params[0],"dialog_btn_onclick", params[1],params[2], params[3]);
							}else{
								MyApp.invoke(params[0],"dialog_btn_onclick", params[1],params[2]);
							}
						}
					}
				});
				layout_btns.addView(item);
			}
		}
		if(back_count>0){
			back_count_all=back_count;
			back_count_c=0;
			custom_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						back_count_c+=1;
						if(back_count_c>=back_count_all){
							dialog.dismiss();
							return true;
						}
					}
					return false;
				}
			});
		}
		return custom_dialog;
	}
	/**
	 * The target number and the current number of back presses used by the back_count listeners;
	 * every dialog shares them.
	 */
	private static int back_count_all=0;
	private static int back_count_c=0;
	/**
	 * 关闭
	 * */
	public void colse(){
		// The progress flag is cleared before dismissing, so later focus changes on any Pdialog no
		// longer start the animation. Any exception from the dismiss step is caught and ignored.
		progress_status=false;
		try{
			if(this.isShowing()){
				this.dismiss();
			}
		}catch(Exception e){}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Runs on each focus change while the flag is set. Dialogs whose layout has no
		// loadingImageView are skipped by the null check, and otherwise the view's background is
		// cast to AnimationDrawable and started.
		if(progress_status==true){				
			View view=this.findViewById(R.id.loadingImageView);
			if(view!=null){
				ImageView imageView=(ImageView)view;
				AnimationDrawable  animationDrawable = (AnimationDrawable)imageView.getBackground();
				animationDrawable.start();
			}				
		}		
	} 
}
