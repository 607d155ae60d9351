package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class LoginActivityTest extends AppTestCase {

	private static final String AGREE = "必须勾选已阅读并同意 服务协议 和 隐私政策 才能使用本软件";

	@Test
	public void logsInAndOpensMainActivity() throws Exception {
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
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(AGREE, ShadowToast.getTextOfLatestToast());
		// accepting the service agreement ticks it
		login.findViewById(R.id.tv_xieyi).performClick();
		AlertDialog service = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("服务协议", ((TextView) service.findViewById(R.id.tv_title)).getText().toString());
		service.findViewById(R.id.tv_ok).performClick();
		assertTrue(agree.isChecked());

		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editTextLoginPhoneNum)).setText("13800000002");
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("登录密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editTextPassword)).setText("654321");
		login.findViewById(R.id.buttonLogin).performClick();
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
	public void qqAnswersItsOpenIdAndWeChatCallbackLogsInByWxOpenId() throws Exception {
		register("13800000003");
		post("Charge/UserCenterController?action=bundloginthird", new JSONObject().put("userid", "u13800000003")
				.put("openid", "wx3").put("logintype", "wx"));
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		// the QQ stand-in answers at once; the listener logs the answer with its openid
		login.findViewById(R.id.QQLogin).performClick();
		assertTrue(ShadowLog.getLogsForTag("LoginActivity").stream().anyMatch(l -> l.msg.contains("\"openid\"")));
		// no WeChat here: the request goes nowhere
		login.findViewById(R.id.WeixinLogin).performClick();
		assertFalse(app.wxApi.isWXAppInstalled());
		assertNull(shadowOf(login).getNextStartedActivity());
		// WeChat's answer comes back as a new intent with the openid
		controller.newIntent(new Intent(app, LoginActivity.class).putExtra("openId", "wx3"));
		assertOpensMain(login);
		assertEquals("u13800000003", app.getCurrentUser());
		assertEquals("wx3", app.getWxOpenId());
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
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private void register(String phone) throws Exception {
		post("Charge/UserCenterController/login.do?action=register", new JSONObject().put("userid", "u" + phone)
				.put("nativephonenum", phone).put("password", "123456").put("category", "便利店").put("syncuuid", ""));
	}

	private static void assertOpensMain(LoginActivity login) throws InterruptedException {
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
