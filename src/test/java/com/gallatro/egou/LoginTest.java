/*
 * Drives the account screens (Login, Register, SetPassword, GetPassword) against the test server
 * through the harness. It covers password login, the three platform sign-ins that end in verifying
 * or binding a mobile, registration with an SMS code and then a password, and password reset. Each
 * test reads its outcome from MyApp.user, from a toast, or from the server's own records such as
 * balance and last_code, so the client and server sides are checked together. MOBILE and PASSWORD
 * belong to an account the server already has, which starts with a balance of 200.
 */
package com.gallatro.egou;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.gallatro.egou.activity.GetPassword;
import com.gallatro.egou.activity.Login;
import com.gallatro.egou.activity.Main;
import com.gallatro.egou.activity.Register;
import com.gallatro.egou.activity.SetPassword;
import com.gallatro.egou.common.BaseFragment;
import com.gallatro.egou.common.MyApp;
import com.gallatro.egou.common.User;
import com.rentenix.Json;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and logout, the sign-in stand-ins, register, reset the password. */
public class LoginTest extends Harness {
	/**
	 * A mobile the server has no account for: registering it succeeds with a zero balance, and a
	 * reset refuses it as unknown.
	 */
	static final String NEW = "13712345678";

	@Test
	public void login_remembers_the_mobile_and_the_user_tab_logs_out() throws Exception {
		Login login = login_from_user_tab();
		type(login, R.id.et_mobile, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		wait_for("login", login::isFinishing);
		assertEquals(MOBILE, MyApp.user.str("username"));
		// A fresh Login prefills the mobile, so the username outlives the finished activity.
		assertEquals(MOBILE, text(launch(Login.class), R.id.et_mobile));

		Main main = start_main();
		click(main, R.id.btn_menubar_user);
		// The user tab shows the balance line only after its info reply arrives, so logout is
		// pressed after that.
		wait_for("user info", () -> texts(main.getWindow().getDecorView()).contains("抢币：200"));
		click(main, R.id.btn_logout);
		tap_dialog("确定");
		wait_for("logout", () -> !User.isLogin());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_user_login_btn).getVisibility());
		// Logout must also end the server session: user_info is polled until its reply's code is
		// 1.
		wait_for("server session ends", () -> Json.parse("" + MyApp.http_get("/user_info")).num("code") == 1);
	}

	@Test
	public void user_tab_dialog_asking_two_back_presses_closes_on_the_second_then_loading_shows() throws Exception {
		start_main();
		BaseFragment user = tab_fragment(3);
		// The last argument asks for two back presses, so the first back below must leave the
		// dialog showing.
		user.dialog_yes_no(0, "您确定要退出登录吗？", 2);
		Dialog d = ShadowDialog.getLatestDialog();
		back(d);
		assertTrue(d.isShowing());
		back(d);
		assertFalse(d.isShowing());
		// Once the confirm dialog is gone, the loading dialog must be the latest one and carry its
		// message view.
		user.dialog_loading();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_loadingmsg) != null);
	}

	@Test
	public void login_refuses_a_bad_mobile_an_empty_or_wrong_password() {
		Login login = launch(Login.class);
		type(login, R.id.et_password, PASSWORD);
		// submit returns the toast that the press gives. The 10-digit mobile fails the local
		// format check, so no request is sent.
		assertEquals("您输入的手机号码不合法！！！", submit(login, R.id.et_mobile, "1380000000", R.id.btn_login));
		type(login, R.id.et_mobile, MOBILE);
		assertEquals("请输入您的密码！", submit(login, R.id.et_password, "", R.id.btn_login));
		// A wrong password reaches the server. Its refusal comes back as a toast, and Login stays
		// open with nobody logged in.
		submit(login, R.id.et_password, "654321", R.id.btn_login);
		wait_for("refusal", () -> "用户名或密码错误！".equals(toast()));
		assertFalse(User.isLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wechat_new_openid_verifies_the_phone_then_logs_in_directly_and_out() throws Exception {
		Login login = login_from_user_tab();
		// The WeChat sign-in gives an openid the server has no account for, so Login opens
		// Register in its phone-verification mode.
		click(login, R.id.btn_oauth_weixin);
		Register reg = (Register) follow(login);
		assertEquals("手机验证", text(reg, R.id.title));
		type(reg, R.id.et_mobile, NEW);
		String code = get_code(reg, NEW);
		type(reg, R.id.et_code, code);
		click(reg, R.id.btn_submit);
		wait_for("oauth register", reg::isFinishing);
		assertEquals(NEW, MyApp.user.str("username"));

		// Second round: the openid is now bound, so the same button logs in directly and opens no
		// activity, as the null next-started activity shows.
		User.logout();
		login = launch(Login.class);
		click(login, R.id.btn_oauth_weixin);
		Login l = login;
		wait_for("direct login", () -> l.isFinishing() && User.isLogin());
		assertEquals(NEW, MyApp.user.str("username"));
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
		// logging out from the user tab also revokes the platform's authorization
		Main main = start_main();
		click(main, R.id.btn_menubar_user);
		click(main, R.id.btn_logout);
		tap_dialog("确定");
		// The revocation toast names weixin, so logout revokes the platform that signed in.
		wait_for("revoked", () -> "解除weixin平台授权成功".equals(toast()));
	}

	@Test
	public void qq_and_weibo_bind_their_own_openid_to_a_known_mobile() throws Exception {
		Login login = login_from_user_tab();
		click(login, R.id.btn_oauth_qq);
		Register reg = (Register) follow(login);
		// Register learns the platform from the company extra. The sina button maps to weibo
		// below.
		assertEquals("qq", reg.getIntent().getStringExtra("company"));
		type(reg, R.id.et_mobile, MOBILE);
		// A wrong code is refused first. The right one then binds the openid to the existing
		// account, which keeps its balance of 200.
		submit(reg, R.id.et_code, "000000", R.id.btn_submit);
		wait_for("wrong code", () -> "验证码不正确！".equals(toast()));
		type(reg, R.id.et_code, get_code(reg, MOBILE));
		click(reg, R.id.btn_submit);
		wait_for("bound", reg::isFinishing);
		assertEquals(MOBILE, MyApp.user.str("username"));
		assertEquals(200, MyApp.user.num("balance"));

		User.logout();
		login = launch(Login.class);
		click(login, R.id.btn_oauth_sina);
		reg = (Register) follow(login);
		assertEquals("weibo", reg.getIntent().getStringExtra("company"));
		// The openid extra carries the uid that the sina sign-in returned, unchanged.
		assertEquals("sina_standin_uid", reg.getIntent().getStringExtra("openid"));
	}

	@Test
	public void register_with_the_code_then_set_the_password() throws Exception {
		Login login = launch(Login.class);
		click(login, R.id.btn_register);
		Register reg = (Register) follow(login);
		type(reg, R.id.et_mobile, NEW);
		type(reg, R.id.et_code, get_code(reg, NEW));
		click(reg, R.id.btn_submit);
		SetPassword set = (SetPassword) follow(reg);
		assertEquals(NEW, text(set, R.id.tv_username));
		type(set, R.id.et_password, "abcdef");
		click(set, R.id.btn_submit);
		wait_for("registered", set::isFinishing);
		assertEquals(NEW, MyApp.user.str("username"));
		// Registering through SetPassword creates the server account with a zero balance.
		assertEquals(0, server.balance(NEW));
	}

	@Test
	public void register_checks_the_mobile_the_code_button_the_code_and_the_password() throws Exception {
		Register reg = launch(Register.class);
		assertEquals("您输入的手机号码不合法！！！", submit(reg, R.id.et_mobile, "2380000000", R.id.btn_getcode));
		type(reg, R.id.et_mobile, MOBILE);
		String code = get_code(reg, MOBILE);
		// Stripping the non-digits reads the seconds left from the button. At least 59 means the
		// 60-second countdown has just begun.
		int secs = Integer.parseInt(text(reg, R.id.btn_getcode).replaceAll("\\D", ""));
		assertTrue(secs >= 59);
		// One second of looper time must lower the shown count by one, for example 59 to 58.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("重新获取(" + (secs - 1) + ")秒", text(reg, R.id.btn_getcode));
		// A tap during the countdown sends no new code: the toast refers to the sent one, and the
		// server's last code is unchanged.
		click(reg, R.id.btn_getcode);
		assertTrue(toast().startsWith("验证码已发送，如没收到"));
		assertEquals(code, server.last_code(MOBILE));
		// After another 60 seconds the countdown has ended, and the button shows its idle label
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", text(reg, R.id.btn_getcode));

		// An empty code is refused locally, so the toast can be read right after the click without
		// waiting.
		click(reg, R.id.btn_submit);
		assertEquals("请输入验证码！", toast());
		type(reg, R.id.et_code, code);
		click(reg, R.id.btn_submit);
		// A right code for an already registered mobile is refused by the server, and Register
		// stays open for the next mobile.
		wait_for("known mobile", () -> "该手机号码已经注册！".equals(toast()));

		type(reg, R.id.et_mobile, NEW);
		type(reg, R.id.et_code, get_code(reg, NEW));
		click(reg, R.id.btn_submit);
		SetPassword set = (SetPassword) follow(reg);
		// SetPassword refuses an empty password locally and a 3-letter one through the server's
		// toast, and neither logs anyone in.
		click(set, R.id.btn_submit);
		assertEquals("请输入您的密码！", toast());
		submit(set, R.id.et_password, "abc", R.id.btn_submit);
		wait_for("short password", () -> "密码至少6位！".equals(toast()));
		assertFalse(User.isLogin());
	}

	@Test
	public void reset_the_password_then_login_with_it() throws Exception {
		Login login = launch(Login.class);
		type(login, R.id.et_mobile, MOBILE);
		click(login, R.id.btn_get_pwd);
		GetPassword get = (GetPassword) follow(login);
		// GetPassword is prefilled with the mobile typed in Login.
		assertEquals(MOBILE, text(get, R.id.et_mobile));
		click(get, R.id.btn_submit);
		Register reg = (Register) follow(get);
		// In reset mode Register locks the mobile field, so only the code is entered.
		assertFalse(reg.findViewById(R.id.et_mobile).isEnabled());
		type(reg, R.id.et_code, get_code(reg, MOBILE));
		click(reg, R.id.btn_submit);
		SetPassword set = (SetPassword) follow(reg);
		assertEquals("设置新密码", text(set, R.id.title));
		type(set, R.id.et_password, "654321");
		click(set, R.id.btn_submit);
		wait_for("reset", set::isFinishing);
		assertEquals("密码重置成功！", toast());

		// Logging in with the new password shows that the server stored it.
		login = launch(Login.class);
		type(login, R.id.et_mobile, MOBILE);
		type(login, R.id.et_password, "654321");
		click(login, R.id.btn_login);
		wait_for("login", User::isLogin);
	}

	@Test
	public void reset_refuses_a_bad_or_unknown_mobile_and_a_wrong_code() throws Exception {
		// Extras are given as key:value strings. 138 is too short, so this first refusal is local.
		GetPassword get = launch(GetPassword.class, "username:138");
		click(get, R.id.btn_submit);
		assertEquals("您输入的手机号码不合法！！！", toast());
		// A well-formed but unregistered mobile is refused by the server and opens nothing.
		submit(get, R.id.et_mobile, NEW, R.id.btn_submit);
		wait_for("unknown", () -> "没有相关数据！".equals(toast()));
		assertTrue(shadowOf(get).getNextStartedActivity() == null);

		// Register opened directly in reset mode for the known mobile: a wrong code is refused,
		// and SetPassword is not opened.
		Register reg = launch(Register.class, "is_get_password:true", "username:" + MOBILE);
		get_code(reg, MOBILE);
		submit(reg, R.id.et_code, "x", R.id.btn_submit);
		wait_for("wrong code", () -> "验证码不正确！".equals(toast()));
		assertTrue(shadowOf(reg).getNextStartedActivity() == null);
	}

	// ---- helpers

	/** Login as the user tab opens it (Main sets up the QQ sign-in there). */
	private static Login login_from_user_tab() throws Exception {
		Main main = start_main();
		click(main, R.id.btn_menubar_user);
		click(main, R.id.btn_login);
		return (Login) follow(main);
	}

	/** Taps the code button and reads the code the server sent for mobile. */
	private String get_code(Activity reg, String mobile) {
		// Waits both for the server to record a code and for the button to enter its countdown, so
		// callers can type the code and rely on the countdown state.
		click(reg, R.id.btn_getcode);
		wait_for("code sent", () -> server.last_code(mobile) != null && text(reg, R.id.btn_getcode).startsWith("重新获取"));
		return server.last_code(mobile);
	}
}
