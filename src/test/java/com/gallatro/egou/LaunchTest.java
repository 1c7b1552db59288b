/*
 * Checks a cold start. Index must hand off and finish at once, and the Main it starts must drop
 * its splash and show the home list. The bottom bar must then swap the user tab in and bring home
 * back.
 */
package com.gallatro.egou;

import android.view.View;

import com.gallatro.egou.activity.Index;
import com.gallatro.egou.activity.Main;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Index opens Main, the splash hides, the four tabs switch. */
public class LaunchTest extends Harness {
	@Test
	public void index_opens_main_whose_splash_hides_and_tabs_switch() throws Exception {
		Index index = launch(Index.class);
		assertTrue(index.isFinishing());
		clear_tabs();
		Main main = (Main) follow(index);
		wait_for("splash", () -> main.findViewById(R.id.img_splash).getVisibility() == View.GONE);
		wait_for("home", () -> texts(main.getWindow().getDecorView()).contains("话费充值卡 10元"));
		click(main, R.id.btn_menubar_user);
		// The user tab counts as shown only when its text is present and the home item is gone, so
		// a tab drawn over home would not pass.
		wait_for("user tab", () -> texts(main.getWindow().getDecorView()).contains("登录")
				&& !texts(main.getWindow().getDecorView()).contains("话费充值卡 10元"));
		click(main, R.id.btn_menubar_home);
		wait_for("home again", () -> texts(main.getWindow().getDecorView()).contains("话费充值卡 10元"));
	}
}
