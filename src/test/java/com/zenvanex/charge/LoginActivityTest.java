/*
 * Tests LoginActivity's sign-in paths: phone and password with the agreement box and input checks,
 * automatic login with saved credentials, QQ, WeChat answers delivered through WXEntryActivity,
 * and refusals when offline or when the app version is outdated. Helpers register accounts
 * directly on the backend, drive one sign-in path and return app.getCurrentUser(). assertOpensMain
 * waits for the MainActivity intent and consumes it. Some tests change shared static settings
 * (AppConfig.wxOAuthUrl, BackendServer.versionCode).
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.smssdk.SMSSDK;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.wxapi.WXEntryActivity;

public class LoginActivityTest extends AppTestCase {

	/**
	 * The toast shown while the agreement box is unticked.
	 */
	private static final String AGREE = "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件";

	@Test
	public void logsInAndOpensMainActivity() throws Exception {
		// signIn returns the account's user id, which is "u" followed by the phone.
		assertEquals("u13800000001", signIn("13800000001"));
	}

	@Test
	public void checksInputAndAgreementThenLogsInAgainWithSavedPassword() throws Exception {
		register("13800000002");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CheckBox agree = login.findViewById(R.id.checkBox);
		// the first start shows the privacy policy; refusing it leaves the box unticked
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("隐私政策", ((TextView) policy.findViewById(R.id.tv_title)).getText().toString());
		policy.findViewById(R.id.tv_cancle).performClick();
		assertFalse(agree.isChecked());
		// With the box unticked, the agreement toast comes first, before the empty phone is
		// noticed.
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(AGREE, ShadowToast.getTextOfLatestToast());
		// accepting the service agreement ticks it
		login.findViewById(R.id.tv_xieyi).performClick();
		AlertDialog service = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("服务协议", ((TextView) service.findViewById(R.id.tv_title)).getText().toString());
		service.findViewById(R.id.tv_ok).performClick();
		assertTrue(agree.isChecked());

		// Once agreed, the checks run in order: empty phone, then empty password, then the
		// backend's answer.
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editTextLoginPhoneNum)).setText("13800000002");
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("登录密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editTextPassword)).setText("654321");
		login.findViewById(R.id.buttonLogin).performClick();
		// A wrong password is rejected by the backend and shown in an alert dialog, so the test
		// waits for it.
		waitFor(() -> "用户名或密码不正确".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		((EditText) login.findViewById(R.id.editTextPassword)).setText("123456");
		login.findViewById(R.id.buttonLogin).performClick();
		assertOpensMain(login);
		assertEquals("u13800000002", app.getCurrentUser());

		// the next start logs in by itself with the saved phone and password
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000002", ((EditText) again.findViewById(R.id.editTextLoginPhoneNum)).getText().toString());
		assertOpensMain(again);
	}

	@Test
	public void qqSignsInANewUserAndTheSameUserAgain() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// an empty answer from QQ signs nobody in
		login.loginListener.onComplete(new JSONObject());
		assertEquals("返回为空", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertNull(shadowOf(login).getNextStartedActivity());
		// the QQ stand-in answers its openid at once: a first sign-in makes a user without a phone
		String user = signInByQQ();
		// A first QQ sign-in creates a user whose phone is empty.
		assertEquals("", app.getPhone());
		assertEquals(user, signInByQQ());
	}

	@Test
	public void weChatAnswerSignsInANewUserWhoBindsAPhone() throws Exception {
		// Removes every SMSSDK event handler, so only handlers registered during this test receive
		// the verify-code events below.
		SMSSDK.unregisterAllEventHandler();
		// Points WXEntryActivity's token request at the test server.
		AppConfig.wxOAuthUrl = server.baseUrl();
		// no WeChat here: the request goes nowhere; a refused answer signs nobody in
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		login.findViewById(R.id.WeixinLogin).performClick();
		// WeChat is not installed here, so the button does not complete a sign-in by itself.
		assertFalse(app.wxApi.isWXAppInstalled());
		WXEntryActivity refused = Robolectric.buildActivity(WXEntryActivity.class,
				weChatAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED, null)).setup().get();
		// A denied answer with no code only finishes WXEntryActivity.
		assertTrue(refused.isFinishing());
		assertNull(shadowOf(refused).getNextStartedActivity());
		String user = signInByWeChat("code1");
		assertEquals("", app.getPhone());
		// The same code signs the same user in again.
		assertEquals(user, signInByWeChat("code1"));

		// the user binds a phone through MainActivity's 更换登录手机号, then logs in by it
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.chooseMenuItem(main, "更换登录手机号");
		ChangePhoneNumActivity change = AccountTest.next(main, ChangePhoneNumActivity.class);
		// This extra tells ChangePhoneNumActivity it is binding a first phone rather than changing
		// one.
		assertTrue(change.getIntent().getBooleanExtra("isBundLoginPhoneNum", false));
		((EditText) change.findViewById(R.id.editTextPhoneNum)).setText("13800000033");
		change.findViewById(R.id.buttonGetPasswordNext).performClick();
		RegisterInputVerifyCodeActivity code = AccountTest.next(change, RegisterInputVerifyCodeActivity.class);
		AccountTest.submitCode(code, "13800000033");
		ChangePhoneNumSetPasswordActivity set = AccountTest.next(code, ChangePhoneNumSetPasswordActivity.class);
		((EditText) set.findViewById(R.id.editTextNewPassword)).setText("pw33");
		set.findViewById(R.id.buttonReSetPassword).performClick();
		waitFor(set::isFinishing);
		assertEquals("恭喜您,绑定手机号成功！以后可以使用此手机号登录！", ShadowToast.getTextOfLatestToast());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		((EditText) login.findViewById(R.id.editTextLoginPhoneNum)).setText("13800000033");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("pw33");
		login.findViewById(R.id.buttonLogin).performClick();
		assertOpensMain(login);
		assertEquals(user, app.getCurrentUser());
	}

	@Test
	public void refusesBadPhoneAndOfflineAndAsksOldVersionToUpgrade() throws Exception {
		register("13800000004");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		((EditText) login.findViewById(R.id.editTextLoginPhoneNum)).setText("1380000000");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("123456");
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editTextLoginPhoneNum)).setText("13800000004");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the app report that it is offline. The saved NetworkInfo is
		// put back so the later clicks go online.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// a backend that reports a newer version sends the user to download it instead of MainActivity
		BackendServer.versionCode = 158;
		try {
			login.findViewById(R.id.buttonLogin).performClick();
			waitFor(() -> "版本升级".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		} finally {
			BackendServer.versionCode = 157;
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(server.baseUrl() + "update", download.getDataString());
		// After sending the user to the download, LoginActivity starts nothing else, MainActivity
		// included.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private void register(String phone) throws Exception {
		// Writes the account directly with password 123456 and user id "u" plus phone, which is
		// the form signIn returns.
		post("Charge/UserCenterController/login.do?action=register", new JSONObject().put("userid", "u" + phone)
				.put("nativephonenum", phone).put("password", "123456").put("category", "便利店").put("syncuuid", ""));
	}

	private String signInByQQ() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		login.findViewById(R.id.QQLogin).performClick();
		assertOpensMain(login);
		return app.getCurrentUser();
	}

	// WXEntryActivity takes WeChat's answer, gets the token and hands its four extras to LoginActivity
	private String signInByWeChat(String code) throws Exception {
		// The controller is kept so the answer can reach this same LoginActivity through
		// newIntent.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(BaseResp.ErrCode.ERR_OK, code)).setup().get();
		waitFor(entry::isFinishing);
		Intent back = shadowOf(entry).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// FLAG_ACTIVITY_SINGLE_TOP lets the running LoginActivity take the intent through
		// onNewIntent instead of a new instance being created.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		for (String extra : new String[]{"openId", "accessToken", "refreshToken", "scope"}) {
			assertNotNull(back.getStringExtra(extra));
		}
		// Delivers the extras to LoginActivity as onNewIntent would, which finishes the sign-in.
		controller.newIntent(back);
		assertOpensMain(controller.get());
		assertEquals(back.getStringExtra("openId"), app.getWxOpenId());
		return app.getCurrentUser();
	}

	// the intent WeChat's app sends back to WXEntryActivity, through the SDK's own channel
	private Intent weChatAnswer(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		resp.state = "loginweixin";
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.bundle = new Bundle();
		// toBundle writes the response's errCode, code and state into the bundle the SDK carries.
		resp.toBundle(args.bundle);
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
		// send only records the start of WXEntryActivity here, so the intent is read back from the
		// application's shadow.
		MMessageActV2.send(app, args);
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertOpensMain(LoginActivity login) throws InterruptedException {
		// peek waits without consuming; the get on the next line consumes, so later checks see
		// only newer intents.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
