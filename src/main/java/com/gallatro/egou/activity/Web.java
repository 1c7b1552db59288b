/*
 * Shows a web page whose address, title and back label come from the starting intent, loaded by
 * GET or, with post_data, by POST. With is_result it reports success to the caller once the page
 * goes to a pay_success URL. With is_back_tip it asks before leaving, and the dialog's answer
 * comes back through dialog_btn_onclick.
 */
package com.gallatro.egou.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentenix.Json;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;

//网页
public class Web extends BaseActivity {
	String curr_title;

	@Override
	public void create() {
		layout(R.layout.app_web);

		curr_title = intent.str("web_title");
		set_text(R.id.back_text, intent.str("title", "返回"));
		set_text(R.id.title, curr_title);

		WebView webview = (WebView) find(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The pay page reports a finished payment by going to a URL containing pay_success.
				if (intent.boo("is_result") && url != null && url.contains("pay_success")) {
					// true finishes this screen, so the caller gets RESULT_OK with no extras and
					// its on_activity_result runs.
					start_activity_set_result(true, new Json());
				}
			}
		});

		String post_data = intent.str("post_data");
		// No post_data means a plain GET; otherwise its bytes, in the platform default charset,
		// are the POST body.
		if (Str.isEmpty(post_data)) {
			webview.loadUrl(intent.str("web_url"));
		} else {
			webview.postUrl(intent.str("web_url"), post_data.getBytes());
		}
	}

	//返回时询问
	@Override
	public boolean onback() {
		if (intent.boo("is_back_tip")) {
			dialog_yes_no("提示", "确定要离开此页面吗？");
			// true marks the back press as handled, so the screen stays until the dialog is
			// answered.
			return true;
		}
		return super.onback();
	}

	@Override
	public void dialog_btn_onclick(int id, int index, Json json) {
		dialog_hide();
		// Button 0 is 确定; 取消 closes the dialog by itself.
		if (index == 0) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// curr_title comes from the intent, so each page is counted under its own title.
		MobclickAgent.onPageStart(curr_title);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(curr_title);
		MobclickAgent.onPause(this);
	}
}
