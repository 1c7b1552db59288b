/*
 * Hosts the four bottom-tab fragments in one container and switches between them by showing one
 * and hiding the rest. create lays out the screen and, when launched with form_index, sets up a
 * three-second wait before the splash image is hidden. It then registers the tabs, configures the
 * image loader and triggers the Umeng update check. The fragment list, manager and transaction are
 * static, so switchFragment needs no instance but does need initTabView to have run first. Back
 * must be pressed twice within two seconds to exit, and it is ignored until is_back_key has been
 * set.
 */
package com.gallatro.egou.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseFActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.fragment.MainAnnounced;
import com.gallatro.egou.fragment.MainCommodity;
import com.gallatro.egou.fragment.MainHome;
import com.gallatro.egou.fragment.MainUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页面
 */
public class Main extends BaseFActivity implements View.OnClickListener {
	private static FragmentTransaction transaction = null;
	private static List<Fragment> fragments = new ArrayList<Fragment>();
	private static FragmentManager fragmentManager = null;
	public static RadioButton btn_menubar_commodity;
	public static RadioButton btn_menubar_announced;
	private MainHome fragment_home = new MainHome();
	private MainCommodity fragment_commodity = new MainCommodity();
	private MainAnnounced fragment_announced = new MainAnnounced();
	private MainUser fragment_user = new MainUser();
	/**
	 * Starts false and becomes true only in the splash callback; while it is false, back presses
	 * are consumed and do nothing.
	 */
	boolean is_back_key = false;

	@Override
	public void create() {
		layout(R.layout.main);
		if( !is_back_key && intent.boo("form_index") ){
			MobclickAgent.updateOnlineConfig(this); // 友盟在线参数配置
			// The background run sleeps 3000 ms, then posts the view change to the UI handler,
			// since Android views may only be touched on the main thread.
			new Pthread() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					MyApp.ui_handler.post(new Prunnable() {
						@Override
						public void run() {
							is_back_key = true;
							findViewById(R.id.img_splash).setVisibility(View.GONE);
						}
					});
				}
			};
		}
		initTabView();
		// The image loader is set up with three worker threads.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3).build();
		ImageLoader.getInstance().init(config);

		UmengUpdateAgent.update(this);   // 自动更新
	}

	private void initTabView() {
		btn_menubar_commodity = (RadioButton) findViewById(R.id.btn_menubar_commodity);
		findViewById(R.id.btn_menubar_home).setOnClickListener(this);
		btn_menubar_commodity.setOnClickListener(this);
		btn_menubar_announced = (RadioButton) findViewById(R.id.btn_menubar_announced);
		btn_menubar_announced.setOnClickListener(this);
		findViewById(R.id.btn_menubar_user).setOnClickListener(this);
		RadioButton radio_btn_home = (RadioButton) findViewById(R.id.btn_menubar_home);
		// Checking home here keeps the tab bar consistent with the home fragment shown by the
		// transaction below.
		if (!radio_btn_home.isChecked()) {
			radio_btn_home.setChecked(true);
		}
		// 添加进list，方便托管
		fragments.add(this.fragment_home);
		// List order (home 0, commodity 1, announced 2, user 3) is the index onClick passes to
		// switchFragment.
		fragments.add(this.fragment_commodity);
		fragments.add(this.fragment_announced);
		fragments.add(this.fragment_user);
		fragmentManager = this.getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();

		transaction.add(R.id.main_frg_content, fragment_home);
		transaction.add(R.id.main_frg_content, fragment_commodity);
		transaction.add(R.id.main_frg_content, fragment_announced);
		transaction.add(R.id.main_frg_content, fragment_user);
		// 隐藏后三个
		transaction.show(fragment_home).hide(fragment_commodity).hide(fragment_announced).hide(fragment_user);
		// commitAllowingStateLoss avoids the exception a plain commit throws once state is saved,
		// though this change may then not survive a state restore.
		transaction.commitAllowingStateLoss();
	}

	private long exitTime = 0;

	// 预处理监听系统按键消息
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ){
			if ( is_back_key  ) {
				// The first press, or any press more than 2000 ms after the last toast, shows the
				// hint and restarts the window. For example, presses at t=0 and t=1500 ms exit,
				// while presses at t=0 and t=2500 ms just toast twice.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					onDestroy();
				} 
			}
		}else{
			// Other keys, and back key-up events, get the default handling; back key-downs always
			// return true, as consumed.
			ret  = super.onKeyDown(keyCode,event);
		}
        return ret;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// System.exit ends the process right after normal destruction, so both the double-back
		// path and a normal destroy terminate the app.
		System.exit(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menubar_home:
			switchFragment(0);
			// After showing its fragment, each tab except user refreshes that fragment's data
			// through a static call.
			MainHome.refresh_data();
			break;
		case R.id.btn_menubar_commodity:
			switchFragment(1);
			MainCommodity.refresh_data();
			break;
		case R.id.btn_menubar_announced:
			switchFragment(2);
			MainAnnounced.refresh_data();
			break;
		case R.id.btn_menubar_user:
			switchFragment(3);
			break;

		// Any other id falls back to the home fragment.
		default:
			switchFragment(0);
			break;
		}
	}

	/**
	 * Builds a new fading transaction for each switch and shows only the requested index; an index
	 * outside 0..3 hides all four fragments.
	 */
	public static void switchFragment(int index) {
		transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		for (int i = 0; i < fragments.size(); i++) {
			if (index == i) {
				transaction.show(fragments.get(index));
			} else {
				transaction.hide(fragments.get(i));
			}
		}
		transaction.commitAllowingStateLoss();
	}
}
