/*
 * Loads share text, image, link and title from the server and lets the user send them to one of
 * five social platforms through the Umeng social SDK. onstart requests /share, and databand keeps
 * the msg object, puts its content in the editable text field and registers the QQ and WeChat
 * handlers. submit_share is refused until that object exists. It then copies any edited text into
 * the object, builds one share-content object per platform and opens a dialog whose five buttons
 * call performShare with an index into platforms.
 */
package com.gallatro.egou.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Str;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.widget.Pdialog;

public class UserPShare extends BaseActivity{
	static final String CURR_TITLE="推广分享";
	private ProgressBar bar;
	/**
	 * Share contents set in setShareContent and the posts in performShare both go through this one
	 * service.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * The order matches the dialog buttons: index 0 WeChat, 1 WeChat circle, 2 QQ, 3 QZone, 4
	 * Sina.
	 */
	private final SHARE_MEDIA[] platforms=new SHARE_MEDIA[]{
		SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,SHARE_MEDIA.SINA
	};
	/**
	 * Null until the /share reply arrives; submit_share checks it, and it takes the edited content
	 * before sharing.
	 */
	private Json json;
	
	@Override
	public void create() {
		layout(R.layout.user_p_share);
		set_text(R.id.back_text, intent.str("title"));
		set_text(R.id.title,CURR_TITLE);
		
		bar=(ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		
		pullScrollView=(PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
		pullScrollView.setHeaderLoadingEmpty();
		pullScrollView.setFooterLoadingEmpty();
		
		onclick(R.id.btn_submit, "submit_share");
	}

	@Override
	public void onstart() {
		show(bar);
		get_server_data("/share", new Json(),false);
		onstart_no_call=true;
	}

	@Override
	public void databand(Json js) {
		hide(bar);
		// The handlers are registered only after json is set, because the QQ handler reads its
		// title and URL from it.
		json=js.json_ok("msg");
		set_text(R.id.et_text, json.str("content"));
		configPlatforms();
		addQQQZonePlatform();
		addWXPlatform();
	}
	@Override
	public void load_data_err(String err){
		hide(bar);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO login results come back through this activity; the request code selects the
		// registered handler, and a code with no handler is ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	public void submit_share(){
		if(json==null){
			MyApp.toast("正在获取数据中，请稍候！");
		}else{
			// An empty field keeps the server's content; otherwise the edited text replaces it
			// before the share contents are built.
			if(!Str.isEmpty(get_text(R.id.et_text)))
				json.set("content",get_text(R.id.et_text));
			setShareContent();
			
			LinearLayout user_share_dialog=(LinearLayout) MyApp.inflate(R.layout.user_share_dialog);
			// Each button calls performShare on this activity with its index into platforms.
			onclick(user_share_dialog.findViewById(R.id.wechat),context, "performShare",0);
			onclick(user_share_dialog.findViewById(R.id.wechat_circle),context, "performShare",1);
			onclick(user_share_dialog.findViewById(R.id.qq), context, "performShare",2);
			onclick(user_share_dialog.findViewById(R.id.qzone), context, "performShare",3);
			onclick(user_share_dialog.findViewById(R.id.sina), context, "performShare",4);
			
			pdialog = Pdialog.create_dialog_view(context,0,"分享",null,MyApp.dip2pix(140.0F),
					user_share_dialog,null,false,1,true,false,null,null);
			dialog_show();
		}
	}
	
	public void performShare(int idx){
		mController.postShare(this, platforms[idx], new SocializeListeners.SnsPostListener(){
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity socializeentity) {
				// The dialog closes on every result, and only a successful one shows the toast.
				String showText = platform.toString();
				
				// 200 means the share went through
				if(eCode == 200){
					MyApp.toast(showText+"平台分享成功");
				}
				dialog_hide();
			}
		});
	}
	
	/**
	 * Builds one content object per platform from the same content, title, URL and image fields
	 * and sets each on the service. A post therefore uses the values current when the share button
	 * was pressed, and this must run only after json is set.
	 */
	private void setShareContent() {
		mController.getConfig().setSsoHandler( new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		QZoneSsoHandler qZoneSsoHandler=new QZoneSsoHandler(this,"YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		
		mController.setShareContent(json.str("content"));
		
		UMImage urlImage = new UMImage(this, json.str("image"));
		
		SinaShareContent sinaContent=new SinaShareContent();
		sinaContent.setShareContent(json.str("content"));
		sinaContent.setShareImage(urlImage);
		sinaContent.setTargetUrl(json.str("url"));
		sinaContent.setTitle(json.str("title"));
		mController.setShareMedia(sinaContent);
		
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(json.str("content"));
		weixinContent.setTitle(json.str("title"));
		weixinContent.setTargetUrl(json.str("url"));
		weixinContent.setShareImage(urlImage);
		mController.setShareMedia(weixinContent);
		
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(json.str("content"));
		circleMedia.setTitle(json.str("title"));
		circleMedia.setShareImage(urlImage);
		circleMedia.setTargetUrl(json.str("url"));
		mController.setShareMedia(circleMedia);
		
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(json.str("content"));
		qzone.setTargetUrl(json.str("url"));
		qzone.setTitle(json.str("title"));
		qzone.setShareImage(urlImage);
		mController.setShareMedia(qzone);
		
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(json.str("content"));
		qqShareContent.setTitle(json.str("title"));
		qqShareContent.setShareImage(urlImage);
		qqShareContent.setTargetUrl(json.str("url"));
		mController.setShareMedia(qqShareContent);
		
	}
	
	private void configPlatforms() {
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
	}
	
	/**
	 * Registers two WeChat handlers with the same credentials; the second is set for circle posts,
	 * matching indices 0 and 1 of platforms.
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		UMWXHandler wxHandler = new UMWXHandler(this,appId,appSecret);
		wxHandler.addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(this,appId,appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	/**
	 * Needs json loaded, since the QQ handler takes its title and target URL from it.
	 */
	private void addQQQZonePlatform() {
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,"YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		qqSsoHandler.setTitle(json.str("title"));
		qqSsoHandler.setTargetUrl(json.str("url"));
		qqSsoHandler.addToSocialSDK();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(CURR_TITLE);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(CURR_TITLE);
		MobclickAgent.onPause(this);
	}
}
