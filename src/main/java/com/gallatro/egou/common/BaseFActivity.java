/*
 * Base activity for support-library screens: onCreate drops the window title, copies each
 * launching-intent extra into the intent Json, then calls the subclass's create(), which sets
 * content through layout().
 */
package com.gallatro.egou.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.rentenix.Json;

import java.util.Set;

public abstract class BaseFActivity extends FragmentActivity
{
  protected final Json	intent	= new Json();
  
  public void layout(int layout_resource_id)
  {
    setContentView(layout_resource_id);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // This must run before create() calls layout(), since window features cannot be requested once
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    fill_intent_json();
    create();
  }
  
  private void fill_intent_json()
  {
    intent.clear();
    Intent itt = getIntent();
    if (itt != null)
    {
      Bundle bundle = itt.getExtras();
      if (bundle != null)
      {
        Set<String> keys = bundle.keySet();
        for (String key : keys)
        {
          intent.set(key, bundle.get(key));
        }
      }
    }
  }
  
  public abstract void create();
  
}
