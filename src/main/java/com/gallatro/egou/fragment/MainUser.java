/*
 * Builds the user-centre screen: it shows either login buttons or the signed-in user's name,
 * balance, score and avatar, and binds each entry to an activity. Pull-down refresh and onStart
 * call getUserInfo, which fetches /user_info on a Pthread and applies the reply through
 * MyApp.ui_handler. Tapping the avatar offers the gallery or the camera. Both results go to
 * FilePhotoClip under UPLOAD_USERHEAD_ZOOM, and the clipped path it returns is shown and uploaded
 * to /setHeadImage, followed by a fresh profile fetch. Confirmed logout, and also onDestroy, end
 * the third-party session named by the user's "state" field.
 */
package com.gallatro.egou.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.gallatro.egou.R;
import com.gallatro.egou.activity.BuyRecords;
import com.gallatro.egou.activity.Exchange;
import com.gallatro.egou.activity.FilePhotoClip;
import com.gallatro.egou.activity.Login;
import com.gallatro.egou.activity.LogisticSetup;
import com.gallatro.egou.activity.LogisticStatus;
import com.gallatro.egou.activity.LotteryRecords;
import com.gallatro.egou.activity.Recharge;
import com.gallatro.egou.activity.RechargeRecords;
import com.gallatro.egou.activity.RechargeSetup;
import com.gallatro.egou.activity.Register;
import com.gallatro.egou.activity.UserPopularize;
import com.gallatro.egou.common.BaseFragment;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.Pfile;
import com.gallatro.egou.common.User;
import com.gallatro.egou.widget.RoundImageView;

import java.io.File;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class MainUser extends BaseFragment {

	/**
	 * Codes 0 to 2 are request codes for startActivityForResult and are matched again in
	 * onActivityResult. Code 3 is the dialog id for the logout confirmation, so all four must stay
	 * distinct.
	 */
	private final int UPLOAD_USERHEAD_PHOTOS = 0;
	private final int UPLOAD_USERHEAD_CAMERA = 1;
	private final int UPLOAD_USERHEAD_ZOOM = 2;
	private final int USER_LOGOUT_TIP = 3;

	private ProgressBar bar = null;
	private RoundImageView img_userhead = null;

	public static final String action = "jason.broadcast.action";
	private UMSocialService mController = null;
	/**
	 * Static, so one Tencent instance is shared by every instance of this fragment; InitQQ creates
	 * it only while it is null.
	 */
	public static Tencent mTencent = null;
	// IWXAPI 是第三方app和微信通信的openapi接口
	// 微信开放接口
	public static IWXAPI iwxapi = null;
	// 第一次执行加载标识
	boolean isFirstCall = true;
	/**
	 * Holds the chosen or captured image file between launching the picker or camera and handling
	 * its result in onActivityResult.
	 */
	String userhead_local_path = "";

	@Override
	public View create(LayoutInflater inflater) {
		view = inflater.inflate(R.layout.main_user, null);
		bar = (ProgressBar) view.findViewById(R.id.pro_header);
		bar.setIndeterminate(true);
		// Order matters: InitSINA uses the mController that InitYM sets. An exception in one call
		// skips the calls after it and is only logged.
		try {
			InitYM();
			InitQQ();
			InitSINA();
		} catch (Exception e) {
			MyApp.log("Exception:" + e.getMessage());
		}
		set_text(R.id.title, "个人中心");
		hide(R.id.back);

		pullScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullScrollView.setFooterLoadingEmpty();
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
						// With no logged-in user no request is made, but the refresh indicator
						// must still be completed, or the pull spinner would keep showing.
						if (User.isLogin()) {
							getUserInfo();
						} else {
							MyApp.ui_handler.post(new Prunnable() {

										@Override
										public void run() {
											pullScrollView.onRefreshComplete();
										}
									});
						}
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					}

				});

		img_userhead = (RoundImageView) view.findViewById(R.id.img_userhead);

		onclick(R.id.btn_login, Login.class, Json.parse("port:0"));
		onclick(R.id.btn_reg, Register.class, new Json());
		onclick(R.id.btn_recharge, Recharge.class, Json.parse("title:个人中心"));
		onclick(R.id.btn_exchange, Exchange.class, Json.parse("title:个人中心"));
		onclick(R.id.tv_buy_records, BuyRecords.class, new Json());
		onclick(R.id.tv_lottery_records, LotteryRecords.class, new Json());
		onclick(R.id.tv_recharge_records, RechargeRecords.class, new Json());
		onclick(R.id.tv_logistics_setup, LogisticSetup.class, new Json());
		onclick(R.id.tv_recharge_setup, RechargeSetup.class, new Json());
		onclick(R.id.tv_logistics_records, LogisticStatus.class, new Json());

		find(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The id USER_LOGOUT_TIP routes the dialog's button press back into
						// dialog_btn_onclick.
						dialog_yes_no(USER_LOGOUT_TIP, "您确定要退出登录吗？", 1);
					}
				});

		onclick(R.id.tv_my_popularize, UserPopularize.class, Json.parse("title:个人中心"));
		return view;
	}

	// 新浪微博接口
	private void InitSINA() {
		mController.getConfig().setSsoHandler(new SinaSsoHandler());// 设置新浪SSO
	}

	// 友盟
	private void InitYM() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	}

	// QQ
	private void InitQQ() throws NoSuchMethodException {
		try {
			if (mTencent == null)
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
		} catch (Exception e) {
			System.out.println("InitQQ:" + e.getMessage());
		}
	}

	private void getUserInfo() {
		show(bar);
		new Pthread() {

			@Override
			public void run() {
				// The HTTP call runs off the UI thread. The views are only touched inside the
				// posted Prunnable.
				String result = MyApp.http_get("/user_info");
				MyApp.ui_handler.post(new Prunnable(result) {
							@Override
							public void run() {
								hide(bar);
								// Concatenating with "" turns a null result into the text "null"
								// instead of passing null to the parser.
								Json json = Json.parse("" + params[0]);
								// Code 0 stores the returned user and redraws it. Code 1 drops the
								// local login and shows the logged-out layout, with its message
								// toasted only after the first call, so opening the screen with an
								// expired session stays silent. Any other code changes nothing but
								// the spinner.
								if (json.num("code") == 0) {
									User.set_user(json);
									showUserInfo();
								} else if (json.num("code") == 1) {
									User.logout();
									logout_show();
									if (!isFirstCall)
										MyApp.toast(json.str("msg"));
								}
								// Runs for every code, so the spinner ends whether or not a pull
								// started this request.
								pullScrollView.onRefreshComplete();
								isFirstCall = false;
							}
						});
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApp.log("user.json:" + MyApp.user);
		if (User.isLogin()) {
			show(R.id.layout_user_functions);
			show(R.id.layout_user_info);
			hide(R.id.layout_user_login_btn);
			hide(R.id.tv_login_tip);

			// Cached values in MyApp.user are drawn at once, before any server reply.
			showUserInfo();
			
			// The server is asked on this fragment's first start. After that it is asked only when
			// the stored user has "is_sync_server" set.
			if (isFirstCall || MyApp.user.boo("is_sync_server")) getUserInfo();
			
			// The avatar listener exists only while logged in; logout_show removes it again.
			img_userhead.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Item 0 is the gallery and item 1 the camera, matching the indices
							// checked in dialog_item_onclick.
							dialog_item(StringArray.from_str("从手机中获取\n拍照"));
						}
					});
		} else {
			logout_show();
		}
	}

	private void showUserInfo() {
		set_text(R.id.tv_username, MyApp.user.str("username"));
		set_text(R.id.tv_balance, "抢币：" + MyApp.user.str("balance"));
		set_text(R.id.tv_score, "积分：" + MyApp.user.str("score"));
		Pfile.image_show_user_head(img_userhead, MyApp.user.str("head_picture"));
	}

	private void oauth_logout(final SHARE_MEDIA platform) {
		mController.deleteOauth(context, platform,
				new SocializeListeners.SocializeClientListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, SocializeEntity entity) {
						// Only status 200 gives feedback; any other result is silent.
						if (status == 200) {
							MyApp.toast("解除" + platform.toString() + "平台授权成功");
						}
					}
				});
	}

	private void logout_show() {
		hide(R.id.layout_user_functions);
		show(R.id.layout_user_login_btn);
		hide(R.id.layout_user_info);
		show(R.id.tv_login_tip);
		img_userhead.setImageResource(R.drawable.user);
		img_userhead.setOnClickListener(null);
	}

	@Override
	public void dialog_hide() {
		super.dialog_hide();
	}

	@Override
	public void dialog_btn_onclick(int id, int item, Json json) {
		if (id == USER_LOGOUT_TIP) {
			// oauth_logout reads "state" from MyApp.user, which is why it comes before
			// User.logout.
			oauth_logout();
			User.logout();
			logout_show();
			MyApp.toast("退出成功");
		}
		// Runs for every dialog id, so any button closes the dialog.
		dialog_hide();
	}

	@Override
	public void dialog_item_onclick(int id, int item, Json json) {
		MyApp.log("选图片或照片");
		dialog_hide();
		if (item == 0) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, UPLOAD_USERHEAD_PHOTOS);
		} else if (item == 1) {
			// Each capture gets a fresh uuid-named file under Pfile.upload. Deleting any existing
			// file first means a file found later was written by this capture.
			userhead_local_path = Pfile.upload + "camera_" + Str.uuid() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file_pic = new File(userhead_local_path);
			if (file_pic.exists()) {
				file_pic.delete();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_pic));
			startActivityForResult(intent, UPLOAD_USERHEAD_CAMERA);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for all three request codes.
		if (resultCode == mActivity.RESULT_OK) {
			MyApp.log(requestCode + "");
			if (requestCode == UPLOAD_USERHEAD_ZOOM) {
				// FilePhotoClip returns the clipped image path in the "photo" extra. An empty
				// value means nothing is shown or uploaded.
				String str_photo = data.getStringExtra("photo");
				if (!Str.isEmpty(str_photo)) {
					Pfile.image_show_user_head(img_userhead, str_photo);
					// 上传头像
					upload_head(str_photo);
				}
			} else if (requestCode == UPLOAD_USERHEAD_PHOTOS) {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// Queries the picked Uri for the DATA column to turn it into a file path that
				// FilePhotoClip can open.
				Cursor actualimagecursor = mActivity.managedQuery(uri, proj, null, null, null);
				int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

				// No path column, row or path: the Uri's own path is taken instead.
				userhead_local_path = actual_image_column_index >= 0 && actualimagecursor.moveToFirst() ? actualimagecursor.getString(actual_image_column_index) : null;
				if (userhead_local_path == null) userhead_local_path = uri.getPath();

				MyApp.log("userhead_local_path:" + userhead_local_path);
				start_activity_for_result(FilePhotoClip.class,
						UPLOAD_USERHEAD_ZOOM, "title:头像截取",
						"photo:" + userhead_local_path);

			} else if (requestCode == UPLOAD_USERHEAD_CAMERA) {
				// The camera can report success without writing the file; in that case nothing
				// further happens.
				File file = new File(userhead_local_path);
				if (file.isFile()) {
					// 部分机型拍照后需旋转90度
					String model = Build.MODEL;
					// Only the first two characters of Build.MODEL are compared. For example,
					// "GT-I9100" gives "GT", so the photo is rotated 90 degrees and saved over the
					// same path before clipping.
					String sub = model.substring(0, 2);
					if (sub.equals("SC") || sub.equals("LT")
							|| model.equals("LT26i") || sub.equals("GT")
							|| model.equals("GT-S7898")) {
						Bitmap bitmap = Pfile.image_rotate(
								Pfile.image_bitmap(userhead_local_path), 90);
						Pfile.image_save(bitmap, userhead_local_path);
					}

					MyApp.log("userhead_local_path:" + userhead_local_path);
					start_activity_for_result(FilePhotoClip.class,
							UPLOAD_USERHEAD_ZOOM, "title:头像截取",
							"photo:" + userhead_local_path);

				}
			}
		}
	}

	private void upload_head(final String image_file) {

		// An empty path gets a prompt toast and no upload.
		if (Str.isEmpty(image_file)) {
			MyApp.toast("请选择头像或进行拍照哦！");
		} else {
			dialog_loading("正在上传中...", false);
			new Pthread(image_file) {
				@Override
				public void run() {
					// Pfile.WriteFileEx writes a processed copy, and the path it returns, not the
					// clipped file itself, is what gets sent.
					String file = Pfile.WriteFileEx(context, params[0] + "",
							400, 400, 0);
					File file_pic = new File(file);
					MultipartEntity postEty = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					// The server reads the image from the multipart part named "image", sent as
					// image/jpg.
					postEty.addPart("image", new FileBody(file_pic, "image/jpg"));

					String result = MyApp.PostFile("/setHeadImage", postEty);
					// Parsing happens on the worker thread, and the parsed Json is handed to the
					// UI runnable as its parameter.
					Json json = Json.parse(result);
					MyApp.ui_handler.post(new Prunnable(json) {

								@Override
								public void run() {
									dialog_hide();
									Json json = (Json) params[0];
									if (json.num("code") == 0) {
										MyApp.toast("头像上传成功！");
										// Re-fetching refreshes MyApp.user, so the stored
										// head_picture matches the server after upload.
										getUserInfo();
									} else {
										// Falls back to a generic error text when the reply has no
										// "msg".
										MyApp.toast(json.str("msg", "出现错误"));
									}
								}
							});
				}
			};
		}
	}


	/****
	 * 授权登录退出登陆信息
	 * *****/
	private void oauth_logout() {
		// "qq" ends the Tencent session only when one is valid. "weixin" and "weibo" revoke
		// authorisation through the social service. "my", an empty state or any other value does
		// nothing.
		String state = MyApp.user.str("state");
		if (!Str.isEmpty(state)) {
			if (state.equals("qq")) {
				if (mTencent != null && mTencent.isSessionValid()) {
					mTencent.logout(context);
				}
			} else if (state.equals("my")) {
			} else if (state.equals("weixin")) {
				oauth_logout(SHARE_MEDIA.WEIXIN);
			} else if (state.equals("weibo")) {
				oauth_logout(SHARE_MEDIA.SINA);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Third-party sessions are ended whenever the fragment is destroyed, even though the local
		// login in User is left unchanged.
		oauth_logout();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so the analytics page
		// visit is paired.
		MobclickAgent.onPageStart("个人中心");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("个人中心");
	}
}
