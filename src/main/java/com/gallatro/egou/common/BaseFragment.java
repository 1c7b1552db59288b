/*
 * Base fragment that gives subclasses view lookups by id, null-tolerant view helpers, activity
 * launching, a shared dialog and a server-fetch pattern. create() supplies the root view; find
 * returns null while the view field is null, and the helpers built on it then skip their work.
 * get_server_data runs MyApp.http_get inside a Pthread and posts the result to MyApp.ui_handler,
 * which routes it to the databand or load_data_err hooks. All dialogs go through one static
 * pdialog shared by every instance: dialog_create closes the previous one, and its click listeners
 * report back through dialog_btn_onclick and dialog_item_onclick.
 */
package com.gallatro.egou.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.rentenix.BaseApp;
import com.rentenix.FileUtil;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.gallatro.egou.R;
import com.gallatro.egou.widget.PcheckBoxImage;
import com.gallatro.egou.widget.Pdialog;

import java.lang.reflect.Method;

public abstract class BaseFragment extends Fragment
{
  /**
   * Static, so one dialog is shared by every BaseFragment instance; opening a dialog from any
   * fragment replaces the one another showed, and dialog_hide resets it to null.
   */
  protected static Pdialog			pdialog				= null;
  /**
   * Used only on the error path of get_server_data, where a forced refresh is completed on
   * whichever of these two is non-null.
   */
  protected PullToRefreshListView	pullListView;
  protected PullToRefreshScrollView	pullScrollView;
  /**
   * Both are set to the host activity in onCreate, so they are null before that, and the
   * start_activity, dialog and hide_key helpers need the fragment created first.
   */
  protected Activity	mActivity	= null;
  protected Context					context				= null;
  protected View					view					= null;
  
  /**
   * Back-press counters for the dialog built last; static, so a newer dialog resets them for all
   * fragments. back_count_all is the number of presses needed, back_count_c the presses seen so
   * far.
   */
  private static int					back_count_all	= 0;
  private static int					back_count_c	= 0;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mActivity = getActivity();
    context = getActivity();
  }
  
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // The container is not passed to create(), so the subclass inflates without it; the returned
    // view becomes the fragment's root.
    return create(inflater);
  }
  
  public abstract View create(LayoutInflater inflater);
  
  public void get_server_data(String url, Json json)
  {
    // A plain fetch, so a null or "cache" result is dropped without calling any hook.
    get_server_data(url, json, false);
  }
  
  public void get_server_data(String url, Json json,
      boolean force_refresh)
  {
    // params carries url, json and force_refresh in constructor order; the inner Prunnable
    // likewise carries result and force_refresh.
    new Pthread(url, json, force_refresh)
    {
      @Override
      public void run()
      {
        Json json = (Json) params[1];
        // Requests with no _method key are sent as get.
        if (Str.isEmpty(json.str("_method")))
        {
          json.set("_method", "get");
        }
        String result = MyApp.http_get((String) params[0], json);
        // The result is handled through MyApp.ui_handler, so the hooks run on that handler's
        // thread rather than in the Pthread body.
        MyApp.ui_handler.post(new Prunnable(result, params[2])
        {
          @Override
          public void run()
          {
            String result = (String) params[0];
            boolean force_refresh = (Boolean) params[1];
            // A null result or the literal "cache" is skipped unless force_refresh is true.
            // Example: result "cache" with force false runs nothing; the same result with force
            // true is parsed and routed by its code.
            if ((!(result == null || result.equals("cache"))) || force_refresh)
            {
              Json json = Json.parse(result);
              // Code 0 goes to databand; any other code takes the error path.
              if (json.num("code") == 0)
              {
                // On success onRefreshComplete is not called here; only the error path below calls
                // it.
                databand(json);
              } else
              {
                // A non-empty s field is logged and shown as a toast.
                if (!Str.isEmpty(json.str("s")))
                {
                  MyApp.log(result);
                  MyApp.toast(json.str("s"));
                } else if (Str.isEmpty(result))
                {
                }
                MyApp.log(force_refresh + " | " + (pullScrollView != null));
                // Only a forced refresh completes the pull-to-refresh views, so a plain fetch
                // leaves them as they are.
                if (force_refresh)
                {
                  if (pullListView != null) pullListView.onRefreshComplete();
                  if (pullScrollView != null) pullScrollView.onRefreshComplete();
                }
                // Receives the raw result string, not the parsed Json.
                load_data_err(result);
              }
            }
          }
        });
      }
    };
  }
  
  /**
   * Empty hook for code 0 responses; subclasses override it to use the parsed Json.
   */
  public void databand(Json json)
  {
    
  }
  
  /**
   * Empty hook called with the raw response after a non-zero code.
   */
  public void load_data_err(String result)
  {
    
  }
  
  public View find(int element_id)
  {
    // Returns null while the view field is unset, so every id-based helper below then silently
    // skips its work.
    return view == null ? null : view.findViewById(element_id);
  }
  
  public TextView text_view(int resource_id)
  {
    // The cast throws ClassCastException if the id names a view of another type; a null result
    // passes through the cast.
    return (TextView) find(resource_id);
  }
  
  public ImageView image_view(int resource_id)
  {
    return (ImageView) find(resource_id);
  }
  
  public Button button(int resource_id)
  {
    return (Button) find(resource_id);
  }
  
  public EditText edit_text(int resource_id)
  {
    return (EditText) find(resource_id);
  }
  
  public ListView list_view(int resource_id)
  {
    return (ListView) find(resource_id);
  }
  
  public ScrollView scroll_view(int resource_id)
  {
    return (ScrollView) find(resource_id);
  }
  
  public ViewGroup view_group(int resource_id)
  {
    return (ViewGroup) find(resource_id);
  }
  
  public LinearLayout linear_layout(int resource_id)
  {
    return (LinearLayout) find(resource_id);
  }
  
  public RelativeLayout relative_layout(int resource_id)
  {
    return (RelativeLayout) find(resource_id);
  }
  
  public void show(View v)
  {
    if (v != null) v.setVisibility(View.VISIBLE);
  }
  
  public void show(int element_id)
  {
    show(find(element_id));
  }
  
  public void hide(View v)
  {
    if (v != null) v.setVisibility(View.GONE);
  }
  
  public void hide(int element_id)
  {
    hide(find(element_id));
  }
  
  public void invisible(View v)
  {
    if (v != null) v.setVisibility(View.INVISIBLE);
  }
  
  public void invisible(int element_id)
  {
    invisible(find(element_id));
  }
  
  public String get_text(int element_id)
  {
    return get_text(find(element_id));
  }
  
  /**
   * Works on any view class with a public no-argument getText, found by reflection. A null view, a
   * missing method, a null getText result whose toString throws, or any invoke error all yield "".
   * Example: an EditText holding "  ab " returns "ab".
   */
  public String get_text(View view)
  {
    if (view == null) return "";
    String s = "";
    try
    {
      Method method = view.getClass().getMethod("getText");
      s = method.invoke(view).toString().trim();
    } catch (Exception e)
    {
    }
    return s;
  }
  
  public void set_text(int element_id, String text)
  {
    set_text(find(element_id), text);
  }
  
  public void set_text(View v, String text)
  {
    if (v != null)
    {
      try
      {
        // setText(CharSequence) is looked up by exact signature, so TextView and its subclasses
        // match; views without it are skipped and the exception dropped.
        Method method = v.getClass().getMethod("setText", CharSequence.class);
        method.invoke(v, text);
      } catch (Exception e)
      {
      }
    }
  }
  
  public void set_text_size(int element_id, float size)
  {
    set_text_size(find(element_id), size);
  }
  
  public void set_text_size(View v, float size)
  {
    if (v != null)
    {
      try
      {
        // Needs an exact setTextSize(float); on TextView this one-argument form takes scaled
        // pixels (sp).
        Method method = v.getClass().getMethod("setTextSize", float.class);
        method.invoke(v, size);
      } catch (Exception e)
      {
      }
    }
  }
  
  public void set_text_bold(TextView tv, boolean b)
  {
    if (tv != null)
    {
      TextPaint tp = tv.getPaint();
      // Fake bold draws the current font thicker instead of switching typeface.
      tp.setFakeBoldText(b);
    }
  }
  
  public void set_tag(int element_id, String text)
  {
    set_tag(find(element_id), text);
  }
  
  public void set_tag(View view, String text)
  {
    if (view != null)
    {
      try
      {
        // setTag(Object) is declared on View, so this lookup succeeds for any view.
        Method method = view.getClass().getMethod("setTag", Object.class);
        method.invoke(view, text);
      } catch (Exception e)
      {
      }
    }
  }
  
  public void set_focus(int element_id)
  {
    set_focus(element_id, 0);
  }
  
  public void set_focus(int element_id, int index)
  {
    set_focus(edit_text(element_id), 0);
  }
  
  public void set_focus(EditText t)
  {
    set_focus(t, 0);
  }
  
  public void set_focus(EditText t, int index)
  {
    if (t != null)
    {
      // Touch-mode focusability is turned on first, since in touch mode requestFocus fails for
      // views not focusable there.
      t.setFocusableInTouchMode(true);
      t.requestFocus();
    }
  }
  
  public void set_image(int element_id, int resource_id)
  {
    set_image(image_view(element_id), resource_id);
  }
  
  public void set_image(ImageView image, int resource_id)
  {
    set_image(image, FileUtil.image_bitmap(resource_id));
  }
  
  public void set_image(int element_id, Bitmap bitmap)
  {
    set_image(image_view(element_id), bitmap);
  }
  
  public void set_image(ImageView image, Bitmap bitmap)
  {
    // A null view or null bitmap leaves the current image unchanged.
    if (image != null && bitmap != null)
    {
      image.setImageBitmap(bitmap);
    }
  }
  
  public void set_image(int element_id, String file_url)
  {
    set_image(image_view(element_id), file_url);
  }
  
  public void set_image(ImageView image, String file_url)
  {
    FileUtil.image_show(image, file_url);
  }
  
  public void set_background(int element_id, int resource_id)
  {
    set_background(find(element_id), resource_id);
  }
  
  public void set_background(View view, int resource_id)
  {
    if (view != null)
    {
      BaseApp.invoke_direct(view, "setBackgroundResource", resource_id);
    }
  }
  
  public void onclick(int element_id, Object obj, String method_name)
  {
    View view = find(element_id);
    if (view != null)
    {
      // PclickListener holds obj and method_name in params; a click calls that method by name on
      // obj through BaseApp.invoke_direct.
      view.setOnClickListener(new PclickListener(obj, method_name)
      {
        @Override
        public void onclick()
        {
          Object obj = params[0];
          String method_name = (String) params[1];
          BaseApp.invoke_direct(obj, method_name);
        }
      });
    }
  }
  
  public void onclick(int element_id, View.OnClickListener listener)
  {
    View view = find(element_id);
    if (view != null)
    {
      view.setOnClickListener(listener);
    }
  }
  
  public void onclick(View view, View.OnClickListener listener)
  {
    if (view != null)
    {
      view.setOnClickListener(listener);
    }
  }
  
  public void onclick(int element_id, Class<?> activity, Json intent)
  {
    onclick(find(element_id), activity, intent);
  }
  
  public void onclick(View view, Class<?> activity)
  {
    // With an empty Json the launched activity gets no extras.
    onclick(view, activity, new Json());
  }
  
  public void onclick(View view, Class<?> activity, Json intent)
  {
    if (view != null)
    {
      // A click opens the activity with every key of intent as an extra, without finishing the
      // host.
      view.setOnClickListener(new PclickListener(activity, intent)
      {
        @Override
        public void onclick()
        {
          @SuppressWarnings("unchecked")
          Class<?> activity = (Class<?>) params[0];
          Json json = (Json) params[1];
          start_activity(activity, json);
        }
      });
    }
	}
	
	/**
	 * 打开新的activity
	 */
	public void start_activity( Class<?> activity, Boolean is_finish, Json json,
			String... fields )
	{
		Intent intent = new Intent( context, activity );
		// With no fields named, every key of json is copied; otherwise only the named ones.
		// Example: json with keys a and b and fields "a" puts only extra a. Each value goes in as
		// the value from json.str.
		if (fields.length == 0)
		{
			fields = json.key_names();
		}
		for (int i = 0; i < fields.length; i++ )
		{
			intent.putExtra( fields[i], json.str( fields[i] ) );
		}
	    startActivity(intent);
	    // Finishing comes after startActivity, so the host activity closes once the new one is
	    // launched.
	    if (is_finish) mActivity.finish();
	}
	
  public void start_activity( Class<?> activity, Json json,
      String... fields )
  {
    // A null json is replaced by an empty one, so the key scan never meets null.
    start_activity(activity, false, json == null ? Json.parse() : json, fields);
  }
  
  public void start_activity( Class<?> activity, Boolean is_finish )
  {
    start_activity(activity, is_finish, Json.parse());
  }
  
  public void start_activity( Class<?> activity )
  {
    start_activity(activity, false, Json.parse());
  }
  
	public void start_activity( Class<?> activity, String... params )
	{
		// params is handed to Json.parse to build the extras Json.
		start_activity( activity, false, Json.parse( params ) );
	}
	
	public void start_activity_for_result( Class<?> activity, int request_code, Json data )
	{
		Intent intent = new Intent( context, activity );
		if (data != null)
		{
			// Extras are written by intent_export here, not by the per-key copy through json.str
			// that start_activity uses.
			data.intent_export( intent );
		}
		// This is the fragment's own startActivityForResult, so the result arrives in this
		// fragment's onActivityResult.
		startActivityForResult(intent, request_code);
	}
	
	public void start_activity_for_result( Class<?> activity, int request_code, String... params )
	{
		start_activity_for_result( activity, request_code, Json.parse( params ) );
	}
	
	public void start_activity_set_result( Boolean is_finish, Json data )
	{
		// The result intent carries ACTION_PICK and no data URI; its payload is only what
		// intent_export adds.
		Intent intent = new Intent( Intent.ACTION_PICK, null );
		if (data != null)
		{
			data.intent_export( intent );
		}
		// RESULT_OK is set on the host activity, and the caller that started it receives this
		// intent once it finishes.
		mActivity.setResult( Activity.RESULT_OK, intent );
		if (is_finish) mActivity.finish();
	}
	
  public void hide_key()
  {
    InputMethodManager imm = (InputMethodManager) mActivity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // The focused view is looked up only while the input method is active; its window token is
    // what hideSoftInputFromWindow needs, so nothing is hidden when no view has focus.
    if (imm.isActive())
    {
      View v = mActivity.getWindow().getDecorView().findFocus();
      if (v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
	}
	
  public void dialog_show()
  {
    if (pdialog != null)
    {
      // 键盘隐藏
      hide_key();
      // 显示对话框
      pdialog.show();
      // 重置对话框大小
      WindowManager windowManager = mActivity.getWindowManager();
      Display display = windowManager.getDefaultDisplay();
      WindowManager.LayoutParams lp = pdialog.getWindow().getAttributes();
      // The dialog window is stretched to the display width in pixels once it is showing.
      lp.width = display.getWidth();
      pdialog.getWindow().setAttributes(lp);
    }
	}
	
	public void dialog_hide()
	{
		if (pdialog != null)
		{
			pdialog.colse();
			// Cleared so the next dialog_loading or dialog_create builds a new dialog instead of
			// reusing this one.
			pdialog = null;
		}
	}

	public void dialog_create( int id, String title, String body, StringArray items, StringArray btns,
			boolean isCanel, int back_count, boolean btn_cannel_colse, boolean item_chkbox, StringArray item_selected, Json pms )
	{
		// Closes any dialog still open, from this fragment or another, before building the new
		// one.
		dialog_hide();
		pdialog = Pdialog.create_dialog( context, id, title, body, items, btns, isCanel, back_count,
				btn_cannel_colse, item_chkbox, item_selected, pms );
		pdialog = new Pdialog( context, R.style.CustomProgressDialog );
		pdialog.setContentView( R.layout.dialog );
		// isCanel decides whether the back key cancels the dialog through the platform's default
		// handling.
		pdialog.setCancelable( isCanel );

		// Title and body views keep their layout state unless text is given; a null or empty
		// string leaves them untouched.
		if (!Str.isEmpty(title))
		{
			TextView tv_title = (TextView) pdialog.findViewById( R.id.tv_title );
			tv_title.setText( title );
			tv_title.setVisibility(View.VISIBLE);
		}
		
		if (!Str.isEmpty(body))
		{
			TextView tv_body = (TextView) pdialog.findViewById( R.id.tv_body );
			tv_body.setText( body );
			tv_body.setVisibility(View.VISIBLE);
		}

		if (items != null && items.size() > 0)
		{
			// 显示列表
			pdialog.findViewById( R.id.scroll_items ).setVisibility(View.VISIBLE);
			LinearLayout layout_items = (LinearLayout) pdialog.findViewById( R.id.layout_items );
			for (int i = 0; i < items.size(); i++ )
			{
				View item = MyApp.inflate( R.layout.dialog_item_text_2 );
				if (i == 0) item.setBackgroundResource( R.drawable.btn_bg_gray );
				((TextView) item.findViewById( R.id.tv_text )).setText( items.get( i ) );
				if (item_chkbox)
				{
					 PcheckBoxImage chk = (PcheckBoxImage) item.findViewById(R.id.chk_item);
					 chk.setVisibility(View.VISIBLE);
					 
					 if(item_selected != null && item_selected.size() > 0)
					 {
					   // Each row is checked if its index appears in item_selected. Example:
					   // selected indices 0 and 2 over three rows check rows 0 and 2 and leave row
					   // 1 unchecked.
					   int[] selected = item_selected.to_int();
					   for(int index: selected)
					   {
					     if(i == index)
					     {
					       chk.check();
					       break;
					     }
					   }
					 }
				}
				// params holds context, dialog id, row index and pms; with pms null the
				// two-argument hook runs, which forwards an empty Json. The dialog stays open
				// after a row click.
				item.setOnClickListener( new PclickListener( context, id, i, pms )
				{
					@Override
					public void onclick()
					{
						if (params[3] != null) dialog_item_onclick( (int) params[1], (int) params[2],
								(Json) params[3] );
						else dialog_item_onclick( (int) params[1], (int) params[2] );
					}
				} );
				layout_items.addView( item );
			}
		}
		
		if(btns != null && btns.size() > 0)
		{
			LinearLayout layout_btns = (LinearLayout) pdialog.findViewById( R.id.layout_btns );
			layout_btns.setVisibility(View.VISIBLE);
			for( int i = 0; i < btns.size(); i++ )
			{
				View item = MyApp.inflate( R.layout.dialog_item_text_1 );
				LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT );
				layout_params.weight = 1;
				item.setLayoutParams( layout_params );
				
				if (i == 0) item.setBackgroundResource( R.drawable.btn_bg_gray );
				((TextView)item.findViewById( R.id.tv_text )).setText( btns.get( i ) );
				// params[4] is true only for a button labelled "取消" when btn_cannel_colse is set.
				item.setOnClickListener( new PclickListener( context, id, i, pms, (btn_cannel_colse && btns.get(i).equals("取消")) )
				{
					@Override
					public void onclick()
					{
						// Closes the dialog for id -1 or that cancel button; any other button
						// calls dialog_btn_onclick with its index and leaves the dialog open.
						// Example: dialog_yes_no shows 确定 and 取消 with id 0, so 确定 reports index 0
						// and 取消 just closes.
						if ((int) params[1] != -1 && !(boolean)params[4])
						{
							if(params[3] != null) dialog_btn_onclick( (int) params[1], (int)params[2], (Json)params[3] );
							else dialog_btn_onclick( (int) params[1], (int)params[2]);
						} else
						{
							dialog_hide();
						}
					}
				} );
				layout_btns.addView( item );
			}
		}
		
		// With back_count 0 or less no key listener is set, so back presses get only the dialog's
		// default handling.
		if (back_count > 0)
		{
			back_count_all = back_count;
			back_count_c = 0;
			pdialog.setOnKeyListener( new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
				{
					// A press sends a key-down and a key-up; only the key-down counts.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						back_count_c++;
						// Example: back_count 2 needs two key-downs; the first returns false and
						// falls to the default handling, which cancels a cancelable dialog at
						// once.
						if (back_count_c >= back_count_all)
						{
							// dismiss() here leaves pdialog set; a later dialog_loading builds a new
							// dialog in place of this closed one.
							dialog.dismiss();
							return true;
						}
					}
					return false;
				}
			} );
		}
		
		// Shown last, after rows, buttons and the key listener are attached.
		dialog_show();
	}

	public void dialog_tip( String msg )
	{
		dialog_tip( "提示", msg );
	}
	
	public void dialog_tip( String title, String msg )
	{
		// id -1 makes the single button only close the dialog; it is cancelable, and one back
		// press dismisses it.
		dialog_create( -1, title, msg, null, StringArray.from_str("确定"), true, 1, true, false, null, null);
	}

	public void dialog_yes_no( String msg )
	{
		dialog_yes_no( "询问", msg );
	}

	public void dialog_yes_no( String title, String msg )
	{
		dialog_yes_no( title, msg, StringArray.from_str("确定\n取消") );
	}

	public void dialog_yes_no( String title, String msg, StringArray btns )
	{
		// Passes null pms, so clicks reach the two-argument hooks and arrive with an empty Json.
		dialog_yes_no( 0, title, msg, btns, null );
	}
	
	public void dialog_yes_no( String msg, Json pms )
	{
		dialog_yes_no( 0, msg, pms );
	}
	
	public void dialog_yes_no( int id, String msg, Json pms )
	{
	  dialog_yes_no(id, "询问", msg, StringArray.from_str("确定\n取消"), pms);
	}
	
	public void dialog_yes_no( int id, String title, String msg, StringArray btns, Json pms )
	{
		dialog_yes_no( id, title, msg, btns, 1, pms );
	}

	public void dialog_yes_no( String msg, int back_count )
	{
		dialog_yes_no( 0, msg, back_count );
	}

	public void dialog_yes_no( int id, String msg, int back_count )
	{
		// Passes a new empty Json as pms, so clicks go straight to the three-argument hook.
		dialog_yes_no( id, "询问", msg, StringArray.from_str("确定\n取消"), back_count, new Json() );
	}
	
	public void dialog_yes_no( int id, String title, String msg, StringArray btns, int back_count, Json pms )
	{
		// Yes/no dialogs are not cancelable; back closes them only through the back_count
		// listener.
		dialog_create( id, title, msg, null, btns, false, back_count, true, false, null, pms );
	}
	
	public void dialog_item( StringArray items )
	{
		dialog_item( items, null );
	}
	
	public void dialog_item( StringArray items, Json pms )
	{
		dialog_item( 0, items, pms );
	}
	
	public void dialog_item( int id, StringArray items, Json pms )
	{
		dialog_item( id, "请选择", items, false, null, pms);
	}
	
	public void dialog_item( int id, 
	    String title, StringArray items, boolean item_chkbox, StringArray item_selected, Json pms )
	{
		// Adds a lone 取消 button, which only closes the dialog because btn_cannel_colse is true
		// below.
		dialog_item( id, title, items, StringArray.from_str( "取消" ), item_chkbox, item_selected, pms );
	}

	public void dialog_item( int id, String title, StringArray items, StringArray btns, 
	    boolean item_chkbox, StringArray item_selected, Json pms )
	{
		// Not cancelable and closed by one back press; the body is null, so only the title, rows
		// and buttons show.
		dialog_create( id, title, null, items, btns, false, 1, true, item_chkbox, item_selected, pms );
	}

	/**
	 * Forwards an empty Json; subclasses override the three-argument form, where id is the dialog
	 * id and item the button index.
	 */
	public void dialog_btn_onclick( int id, int item )
	{
		dialog_btn_onclick( id, item, new Json() );
	}
	
	/**
	 * Receives the pms given to dialog_create, or an empty Json when that was null; the base does
	 * nothing and the dialog is still open when it runs.
	 */
	public void dialog_btn_onclick( int id, int item, Json json )
	{

	}

	/**
	 * Forwards an empty Json; id is the dialog id and item the row index.
	 */
	public void dialog_item_onclick( int id, int item )
	{
		dialog_item_onclick( id, item, new Json() );
	}
	
	/**
	 * Receives the row's pms or an empty Json; the base does nothing and the dialog stays open.
	 */
	public void dialog_item_onclick( int id, int item, Json json )
	{

	}
	
	public void dialog_loading()
	{
	  // Defaults to a cancelable dialog with the built-in loading text.
	  dialog_loading("正在加载中...", true);
	}
	
	public void dialog_loading(String msg)
	{
	  dialog_loading(msg, true);
	}

	public void dialog_loading(String msg, boolean isCanel)
	{
		// A dialog still showing, of any kind, is reused instead of building a progress dialog.
		if (pdialog == null || !pdialog.isShowing())
		    pdialog = Pdialog.create_progress(context, msg, isCanel);
		try
		{
			// If show() throws, the shared reference is closed and cleared so later calls build
			// afresh.
			pdialog.show();
		} catch (Exception e)
		{
			dialog_hide();
		}
	}
	
  public void showImage( int resource_id, String url, ImageView image )
  {
    // Returns before any placeholder is set, so a null view or empty url leaves the image
    // unchanged.
    if (image == null || Str.isEmpty( url )) return;
    // The given resource shows while loading and on failure; RGB_565 stores 2 bytes per pixel
    // instead of 4, with no alpha.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageOnLoading( resource_id )
    .showImageOnFail( resource_id )
    .cacheInMemory( true ).cacheOnDisk( true )
    .imageScaleType( ImageScaleType.EXACTLY )
    .bitmapConfig( Bitmap.Config.RGB_565 )
    .build();
    
    ImageLoader imageLoader = ImageLoader.getInstance();
    // init runs on every call with the default configuration for this context.
    imageLoader.init( ImageLoaderConfiguration.createDefault( context ) );
    imageLoader.displayImage( url, image, options );
  }
	
}
