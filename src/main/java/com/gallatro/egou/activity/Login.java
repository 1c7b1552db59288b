/*
 * Drives the login screen: a phone-and-password login posted to /login, plus third-party sign-in
 * through QQ (via MainUser.mTencent and loginListener) or WeChat/Weibo (via the UMSocialService
 * chain oauth_login then getUserInfo). Every third-party path ends in SubmitOpenid, which posts
 * the openid and the platform tag held in state to /my_oauth, then either opens Register or saves
 * the user and closes. Network calls run on a Pthread, and their results are posted back through
 * MyApp.ui_handler before any view is touched. is_oauth_loading is shared by all three oauth
 * buttons so that only one authorization runs at a time, and each completion, error or cancel path
 * clears it.
 */
package com.gallatro.egou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.gallatro.egou.R;
import com.gallatro.egou.common.BaseActivity;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.User;
import com.gallatro.egou.fragment.MainUser;

import java.util.Map;

public class Login extends BaseActivity {
    final static String CURR_TITLE = "登录";
    /**
     * Avatar URL taken from the QQ user-info reply or from the WeChat/Weibo platform info;
     * SubmitOpenid passes it to Register as userhead, and it stays null until one of those replies
     * sets it.
     */
    String head_picture;

    /**
     * Read from the intent's port extra; the value 1 means the user arrived from a purchase, so a
     * successful password login opens Buy with json_commodity_buy before closing, and any other
     * value just closes.
     */
    int form_id = 0;
    Json json_commodity_buy;
    Animation shake;

    /**
     * Platform tag sent to /my_oauth as company and stored on the saved user: my for password
     * login, or qq, weixin or weibo, set by the oauth button that was tapped. getUserInfo also
     * branches on it to choose which profile field becomes the openid.
     */
    String state = "my";


    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Guard shared by the three oauth buttons: a tap is ignored while it is true, and every
     * success, error and cancel callback, plus onstart, sets it back to false.
     */
    boolean is_oauth_loading = false;

    @Override
    public void create() {
        layout(R.layout.login);

        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setHeaderLoadingEmpty();
        pullScrollView.setFooterLoadingEmpty();

        set_text(R.id.back_text, "个人中心");
        set_text(R.id.title, CURR_TITLE);

        form_id = intent.num("port");
        if (form_id == 1) {
            json_commodity_buy = intent.json("commodity_buy");
        }

        // The string names the public login() method below, so renaming one means renaming the
        // other.
        onclick(R.id.btn_login, "login");
        onclick(R.id.btn_register, new PclickListener() {
            public void onclick() {
                start_activity(Register.class, true);
            }
        });

        //手机输入事件
        on_text_changed(false, R.id.et_mobile, context, "input_mobile");

        shake = AnimationUtils.loadAnimation(context, R.anim.shake);

        // The SSO handlers must be registered before any oauth button can call doOauthVerify,
        // because onActivityResult looks them up by request code.
        configPlatforms();
        addWXPlatform();
        addQQQZonePlatform();


        onclick(R.id.btn_oauth_qq, new PclickListener() {
            public void onclick() {
                if (!is_oauth_loading) {
                    is_oauth_loading = true;
                    MyApp.toast("开始第三方授权...");
                    state = "qq";
                    // With no valid session a plain login starts; with one, the old session is
                    // logged out and a new login starts, so loginListener always gets a fresh
                    // token and openid.
                    if (!MainUser.mTencent.isSessionValid()) {
                        MainUser.mTencent.login(Login.this, "all", loginListener);
                        MyApp.log("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());

                    } else {
                        MainUser.mTencent.logout(Login.this);
                        updateUserInfo();
                        MainUser.mTencent.login(Login.this, "all", loginListener);
                    }
                    view.startAnimation(shake);
                }
            }
        });
        onclick(R.id.btn_oauth_weixin, new PclickListener() {
            public void onclick() {
                if (!is_oauth_loading) {
                    is_oauth_loading = true;
                    state = "weixin";
                    oauth_login(SHARE_MEDIA.WEIXIN);
                    view.startAnimation(shake);
                }
            }
        });
        onclick(R.id.btn_oauth_sina, new PclickListener() {
            public void onclick() {
                if (!is_oauth_loading) {
                    is_oauth_loading = true;
                    state = "weibo";
                    oauth_login(SHARE_MEDIA.SINA);
                    view.startAnimation(shake);
                }
            }
        });
        onclick(R.id.btn_get_pwd, new PclickListener() {
            public void onclick() {
                // Passes the current phone text to GetPassword as username, so the reset screen
                // opens already filled in.
                start_activity(GetPassword.class, Json.parse("username:" + get_text(R.id.et_mobile)));
            }
        });

        log("user:"+MyApp.user);
    }

    @Override
    public void onstart() {
        // Coming back to this screen, for example from an authorization activity, clears the guard
        // so the oauth buttons respond again even if no callback reset it.
        is_oauth_loading = false;

        //第一次赋值
        if (Str.isEmpty(get_text(R.id.et_mobile))) {
            String last_login_mobile = MyApp.getStoredValue("last_login_mobile");
            if (!Str.isEmpty(last_login_mobile)) {
                set_text(R.id.et_mobile, last_login_mobile);
                set_focus(R.id.et_password);
            }
        }
    }


    /**
     * Hands results from the Weibo/Tencent SSO activities to the matching UMSsoHandler so that the
     * doOauthVerify listener in oauth_login can receive the authorization result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }


    /**
     * Receives the QQ login result and posts the handling to MyApp.ui_handler, so that the toast,
     * the guard reset and the following calls all run on the UI thread.
     */
    IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            MyApp.ui_handler.post(new Prunnable(response) {
                public void run() {
                    is_oauth_loading = false;
                    Object response = params[0];
                    if (response == null) {
                        MyApp.toast("登录失败");
                        return;
                    } else {
                        Json json = Json.parse(response + "");
                        // Only a ret of 0 is handled; any other value clears the guard and does
                        // nothing else.
                        if (json.num("ret") == 0) {
                            MyApp.log("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());

                            String token = json.str("access_token");
                            String expires = json.str("expires_in");
                            String openId = json.str("openid");
                            // The token and openid are copied into mTencent only when all three
                            // values are present and a session is already valid.
                            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                                    && !TextUtils.isEmpty(openId) && MainUser.mTencent!=null && MainUser.mTencent.isSessionValid()) {
                                MainUser.mTencent.setAccessToken(token, expires);
                                MainUser.mTencent.setOpenId(openId);
                            }

                            updateUserInfo();
                            // Submits the QQ openid with state, which the QQ button set to qq.
                            SubmitOpenid(json.str("openid"), state);
                        }
                    }
                }
            });

        }

        @Override
        public void onError(UiError e) {
            is_oauth_loading = false;
        }

        @Override
        public void onCancel() {
            is_oauth_loading = false;
        }
    };


    public void input_mobile() {
        // A mainland mobile number has 11 digits, so focus moves to the password field once that
        // length is reached.
        if (get_text(R.id.et_mobile).length() >= 11) {
            set_focus(R.id.et_password);
        }
    }


    private void configPlatforms() {
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
    }

    private void addWXPlatform() {
        UMWXHandler wxHandler = new UMWXHandler(context, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();
    }

    private void addQQQZonePlatform() {
    }

    /**
     * 获取qq个人信息
     */
    private void updateUserInfo() {
        // Queries the profile only while a QQ session is valid; the reply arrives through the
        // listener and only sets head_picture, so nothing waits for it.
        if (MainUser.mTencent != null && MainUser.mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onComplete(final Object response) {
                    Json json = Json.parse(response + "");
                    // The figureurl key is the trigger, but the stored value comes from
                    // figureurl_qq_2.
                    if (json != null && json.has("figureurl")) {
                        head_picture = json.str("figureurl_qq_2");
                    }
                }

                @Override
                public void onCancel() {
                    is_oauth_loading = false;
                }
            };
            UserInfo mInfo = new UserInfo(this, MainUser.mTencent.getQQToken());
            mInfo.getUserInfo(listener);

        }
    }


    /**
     * 获取用户个人信息
     *
     * @param platform
     */
    private void getUserInfo(SHARE_MEDIA platform) {

        // onStart clears the guard once the profile fetch begins, so a later failure here does not
        // leave the buttons locked.
        mController.getPlatformInfo(this, platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
                is_oauth_loading = false;
                MyApp.toast("正在获取平台数据...");
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                // Only status 200 with a non-null map is used: weixin takes unionid as the openid
                // and headimgurl as the avatar, while weibo takes uid and profile_image_url.
                if (status == 200 && info != null) {
                    String openid = null;
                    if (state.equals("weixin")) {
                        openid = info.get("unionid").toString();
                        head_picture = info.get("headimgurl").toString();
                    } else if (state.equals("weibo")) {
                        openid = info.get("uid").toString();
                        head_picture = info.get("profile_image_url").toString();
                    }
                    SubmitOpenid(openid, state);
                } else {
                    MyApp.log("TestData", "发生错误：" + status);
                }
            }

        });
    }

    /**
     * 第三方登陆授权
     *
     * @param platform
     */
    private void oauth_login(SHARE_MEDIA platform) {
        // Asks the Umeng controller to authorize on the given platform; a non-empty uid in the
        // result bundle counts as success and leads on to getUserInfo, while an empty uid, an
        // error or a cancel clears the guard and shows a toast.
        mController.doOauthVerify(this, platform, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                MyApp.toast("开始第三方授权...");

            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                is_oauth_loading = false;
                MyApp.toast("第三方授权出现错误...");

            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                String uid = value.getString("uid");

                if (!Str.isEmpty(uid)) {

                    getUserInfo(platform);
                } else {
                    is_oauth_loading = false;
                    MyApp.toast("授权失败...");
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                is_oauth_loading = false;
                MyApp.toast("第三方授权被取消...");
            }
        });
    }


    /**
     * Posts the openid and platform tag to /my_oauth on a Pthread and branches on the reply code
     * on the UI thread: 0 sends the msg object, plus is_oauth_login true and the avatar as
     * userhead, to Register for phone verification; 2 saves msg as the session user with the
     * current state and closes; 1 is only logged.
     */
    private void SubmitOpenid(final String openid, final String company) {
        new Pthread() {
            public void run() {
                String result = MyApp.http("/my_oauth", Json.parse(
                                "openid:" + openid,
                                "company:" + company
                        ),
                        true,
                        false
                );
                MyApp.ui_handler.post(new Prunnable(result) {
                    public void run() {
                        MyApp.set("b", "my_oauth:" + params[0]);
                        Json json = Json.parse(params[0] + "");

                        if (json.num("code") == 0) {
                            log("成功，去验证手机号码");
                            json = json.json_ok("msg");
                            json.set("is_oauth_login", true);
                            json.set("userhead", head_picture);
                            start_activity(Register.class, true, json);
                        } else if (json.num("code") == 1) {
                            log("失败了。。");

                        } else if (json.num("code") == 2) {
                            //保存session
                            User.set_user(json.json_ok("msg").set("state", state));

                            finish();
                        }
                    }
                });
            }
        };
    }


    /**
     * Checks locally before any request: the trimmed phone must pass Str.is_mobile, then the
     * untrimmed password must be non-empty; the first check that fails shows a toast and moves
     * focus to that field.
     */
    public void login() {
        final String moblie = get_text(R.id.et_mobile).trim();
        final String password = get_text(R.id.et_password);

        if (!Str.is_mobile(moblie)) {
            MyApp.toast("您输入的手机号码不合法！！！");
            set_focus(R.id.et_mobile);

        } else if (Str.isEmpty(password)) {
            MyApp.toast("请输入您的密码！");
            set_focus(R.id.et_password);

        } else {
            dialog_loading("正在登录中..", false);
            // The phone and password reach the thread as params[0] and params[1]; the loading
            // dialog opened just before is hidden by the UI-thread callback whatever the result.
            new Pthread(moblie, password) {
                public void run() {
                    String result = MyApp.http("/login", Json.parse(
                                    "username:" + params[0],
                                    "password:" + params[1]
                            ),
                            true,
                            false
                    );
                    MyApp.ui_handler.post(new Prunnable(result) {
                        public void run() {
                            dialog_hide();

                            log(params[0] + "");
                            Json json = Json.parse(params[0] + "");

                            if (json.num("code") == 0) {
                                Json user = json.json_ok("msg");

                                //保存手机号码
                                MyApp.setStoredValue("last_login_mobile", user.str("username"));

                                // Marks the user as a password login, matching the state tags used
                                // by oauth logins.
                                user.set("state", "my");
                                User.set_user(user);

                                //去下单
                                if (form_id == 1) {
                                    start_activity_for_result(Buy.class, 1, json_commodity_buy);
                                    finish();
                                } else {
                                    finish();
                                }
                            } else {
                                // Uses the server's msg as the error text, or a generic
                                // login-failed message when there is none.
                                String msg = json.str("msg", "登录失败！");
                                MyApp.toast(msg);
                            }
                        }
                    });
                }
            };
        }
    }


    /**
     * Reports page start and end to Umeng analytics under CURR_TITLE, paired in onResume and
     * onPause.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(CURR_TITLE);
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(CURR_TITLE);
        MobclickAgent.onPause(this);
    }


}
