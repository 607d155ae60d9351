/*
 * Robolectric tests of registration, password recovery and changing the login phone, each driven
 * through the screens and then checked by logging in against the test backend. The helpers at the
 * bottom register and log in through post, open screens from the login screen, fill and confirm
 * the register form, and follow started intents. submitCode types the code the SMSSDK tag logged.
 * Failure paths point AppConfig.baseUrl at erroringBackend() or NO_BACKEND. Each must show a toast
 * and leave the screen usable for a retry.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.smssdk.SMSSDK;

import com.zenvanex.charge.utils.AppConfig;

public class AccountTest extends AppTestCase {

	@Before
	public void forgetCodeScreens() {
		// code screens of earlier tests that never got destroyed would still take the SMS events
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void registersDirectlyThenBySmsCode() throws Exception {
		// Registered straight through the backend, so the form below has a taken number to run
		// into.
		register("13800000010", "123456");
		Intent intent = fromLogin(R.id.textViewRegister, RegisterActivity.class);
		RegisterActivity first = openRegister(intent);
		Spinner category = (Spinner) first.findViewById(R.id.spinnerIndustryCategory);
		// The categories load in the background (openRegister waits for the adapter). The second
		// one, 五金建材, is chosen and must end up on the new account.
		assertEquals("便利店", category.getItemAtPosition(0));
		assertEquals("五金建材", category.getItemAtPosition(1));
		category.setSelection(1);
		// a registered phone is refused by the is-registered check
		fill(first, "13800000010", "pw");
		first.findViewById(R.id.buttonRegister).performClick();
		waitFor(() -> "该手机号已经注册，请更换手机号或者回到登录页面找回密码！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused phone also clears the password field.
		assertEquals("", ((EditText) first.findViewById(R.id.editTextPassword)).getText().toString());
		// the first registration on this device goes straight to the backend once the phone is confirmed;
		// an error status or no answer from the backend is told and the phone can be confirmed again
		fill(first, "13800000011", "pw11");
		// Each failing address is tried in turn. ShadowToast.reset keeps the previous identical
		// toast from satisfying waitFor, and the progress dialog must be closed again.
		for (String failing : new String[] { erroringBackend(), NO_BACKEND }) {
			ShadowToast.reset();
			confirm(first, failing);
			waitFor(() -> "注册失败，请查看手机号是否正确或已经注册！".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// The real backend this time: the screen finishes and the account carries the chosen
		// category.
		confirm(first);
		waitFor(first::isFinishing);
		assertEquals("五金建材", login("13800000011", "pw11").getJSONObject("userinfo").getString("category"));

		// later ones through an SMS code
		RegisterActivity second = openRegister(intent);
		fill(second, "13800000012", "pw12");
		confirm(second);
		RegisterInputVerifyCodeActivity code = next(second, RegisterInputVerifyCodeActivity.class);
		// An empty code is refused on the spot, with no request.
		code.findViewById(R.id.buttonCheckVerifyCode).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		// no answer from the backend ends the code screen as a failed registration
		AppConfig.baseUrl = NO_BACKEND;
		submitCode(code, "13800000012");
		waitFor(code::isFinishing);
		// 401 is the result the code screen sets when the registration fails.
		assertEquals(401, shadowOf(code).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Drops the finished code screen's SMS handler so only the next code screen takes the
		// coming events.
		SMSSDK.unregisterAllEventHandler();
		// confirm leaves baseUrl at the real backend for this retry.
		confirm(second);
		code = next(second, RegisterInputVerifyCodeActivity.class);
		submitCode(code, "13800000012");
		waitFor(code::isFinishing);
		// The code screen was built on its own, so its result is passed back to the register
		// screen by hand. The register screen then toasts and finishes.
		shadowOf(second).receiveResult(code.getIntent(), shadowOf(code).getResultCode(), null);
		assertEquals("恭喜您，注册成功！请用手机号登录", ShadowToast.getTextOfLatestToast());
		assertTrue(second.isFinishing());
		assertEquals("true", login("13800000012", "pw12").getString("success"));
	}

	@Test
	public void recoversPasswordBySmsCode() throws Exception {
		register("13800000020", "old20");
		GetPasswordActivity get = Robolectric.buildActivity(GetPasswordActivity.class,
				fromLogin(R.id.textViewGetPassword, GetPasswordActivity.class)).setup().get();
		EditText phone = (EditText) get.findViewById(R.id.editTextPhoneNum);
		// 13800000029 is never registered, so the lookup is refused and the field cleared.
		phone.setText("13800000029");
		get.findViewById(R.id.buttonGetPasswordNext).performClick();
		waitFor(() -> "该手机号目前还没有被注册，还不能查找密码！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", phone.getText().toString());
		phone.setText("13800000020");
		get.findViewById(R.id.buttonGetPasswordNext).performClick();
		RegisterInputVerifyCodeActivity code = next(get, RegisterInputVerifyCodeActivity.class);
		EditText typed = (EditText) code.findViewById(R.id.editTextVerifyCode);
		// A wrong seven-digit code is rejected and the field cleared; the right code is the six
		// digits submitCode reads.
		typed.setText("1234567");
		code.findViewById(R.id.buttonCheckVerifyCode).performClick();
		waitFor(() -> "验证码错误,请查看后重新填写".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", typed.getText().toString());
		submitCode(code, "13800000020");
		// A correct code moves the code screen on to the reset screen.
		ReSetPasswordActivity reset = next(code, ReSetPasswordActivity.class);
		((EditText) reset.findViewById(R.id.editTextNewPassword)).setText("new20");
		reset.findViewById(R.id.buttonReSetPassword).performClick();
		waitFor(reset::isFinishing);
		assertEquals("恭喜您,密码已经重置成功！请重新登录！", ShadowToast.getTextOfLatestToast());
		// a reset the backend refuses, answers with an error status or doesn't answer can be tried again
		reset = Robolectric.buildActivity(ReSetPasswordActivity.class, new Intent().putExtra("nativePhoneNum", "13800000029")).setup().get();
		// With the real backend, the refusal comes from 13800000029 not being registered. The
		// other two addresses fail on the wire. Each must toast and leave the button enabled.
		for (String base : new String[] { server.baseUrl(), erroringBackend(), NO_BACKEND }) {
			((EditText) reset.findViewById(R.id.editTextNewPassword)).setText("new29");
			ShadowToast.reset();
			AppConfig.baseUrl = base;
			reset.findViewById(R.id.buttonReSetPassword).performClick();
			waitFor(() -> "密码重置失败，请查重新尝试！".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(reset.findViewById(R.id.buttonReSetPassword).isEnabled());
		}
		// Only the new password logs in; the old one is refused.
		assertEquals("true", login("13800000020", "new20").getString("success"));
		assertEquals("false", login("13800000020", "old20").getString("success"));
	}

	@Test
	public void changesLoginPhoneBySmsCode() throws Exception {
		// 13800000031 is taken beforehand, so it can't become the new login phone.
		register("13800000031", "123456");
		String user = signIn("13800000030");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the main screen's loading dialog to close before using the menu.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		MainActivityTest.chooseMenuItem(main, "更换登录手机号");
		ChangePhoneNumActivity change = next(main, ChangePhoneNumActivity.class);
		// The default true makes the check fail if the extra is missing, so the menu must pass
		// false.
		assertFalse(change.getIntent().getBooleanExtra("isBundLoginPhoneNum", true));
		EditText phone = (EditText) change.findViewById(R.id.editTextPhoneNum);
		phone.setText("13800000031");
		change.findViewById(R.id.buttonGetPasswordNext).performClick();
		waitFor(() -> "该手机号已经被注册，不能替换当前的手机号进行登录！".equals(ShadowToast.getTextOfLatestToast()));
		phone.setText("13800000032");
		change.findViewById(R.id.buttonGetPasswordNext).performClick();
		RegisterInputVerifyCodeActivity code = next(change, RegisterInputVerifyCodeActivity.class);
		submitCode(code, "13800000032");
		ChangePhoneNumSetPasswordActivity set = next(code, ChangePhoneNumSetPasswordActivity.class);
		((EditText) set.findViewById(R.id.editTextNewPassword)).setText("pw32");
		// no answer from the backend is told and the change can be tried again
		AppConfig.baseUrl = NO_BACKEND;
		set.findViewById(R.id.buttonReSetPassword).performClick();
		waitFor(() -> "更换登录手机号失败，请重新尝试！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(set.findViewById(R.id.buttonReSetPassword).isEnabled());
		// Back to the real backend, where the same press goes through.
		AppConfig.baseUrl = server.baseUrl();
		set.findViewById(R.id.buttonReSetPassword).performClick();
		waitFor(set::isFinishing);
		assertEquals("恭喜您,更换手机号成功！请用新手机号重新登录！", ShadowToast.getTextOfLatestToast());
		// The same user id now logs in with the new phone and password, and the old phone is
		// refused.
		assertEquals(user, login("13800000032", "pw32").getJSONObject("userinfo").getString("userid"));
		assertEquals("false", login("13800000030", "123456").getString("success"));
	}

	/**
	 * Registers through the backend's register action with user id "u" + phone (13800000010 gives
	 * u13800000010), category 便利店 and an empty syncuuid. The reply is not checked.
	 */
	private void register(String phone, String password) throws Exception {
		post("Charge/UserCenterController/login.do?action=register", new JSONObject().put("userid", "u" + phone)
				.put("nativephonenum", phone).put("password", password).put("category", "便利店").put("syncuuid", ""));
	}

	/**
	 * Phone-type login. Callers read "success", or userinfo for userid and category.
	 */
	private JSONObject login(String phone, String password) throws Exception {
		return post("Charge/UserCenterController/login.do?action=login", new JSONObject().put("phonenum", phone)
				.put("password", password).put("logintype", "phone"));
	}

	// ticks the agreement on the login screen, taps the link and gives the intent it started
	private Intent fromLogin(int link, Class<? extends Activity> screen) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		login.findViewById(link).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		// Fails the test if the link opened a different screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static RegisterActivity openRegister(Intent intent) throws InterruptedException {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// Waiting for the adapter makes sure the category items exist before the test reads them.
		waitFor(() -> ((Spinner) register.findViewById(R.id.spinnerIndustryCategory)).getAdapter() != null);
		return register;
	}

	private static void fill(RegisterActivity register, String phone, String password) {
		((EditText) register.findViewById(R.id.editTextPhoneNum)).setText(phone);
		((EditText) register.findViewById(R.id.editTextPassword)).setText(password);
	}

	// taps register and answers "好" in the dialog that asks to confirm the phone
	private void confirm(RegisterActivity register) throws InterruptedException {
		confirm(register, server.baseUrl());
	}

	// the same, with the backend at this address once the phone is checked
	private void confirm(RegisterActivity register, String baseUrl) throws InterruptedException {
		// The is-registered check before the dialog always runs against the real backend, whatever
		// address is used afterwards.
		AppConfig.baseUrl = server.baseUrl();
		String title = "请确认手机号：" + ((EditText) register.findViewById(R.id.editTextPhoneNum)).getText();
		register.findViewById(R.id.buttonRegister).performClick();
		waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Switched only once the dialog is up, so the registration request itself goes to baseUrl.
		AppConfig.baseUrl = baseUrl;
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/**
	 * Waits until from has started a screen, checks it is the expected class and builds it from
	 * that intent; other tests in the package use it too.
	 */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	// types the code the SMS stand-in logged for the phone and submits it
	static void submitCode(RegisterInputVerifyCodeActivity code, String phone) {
		// The last SMSSDK log line must read "code for <phone>: " followed by the code, and its
		// last six characters are typed. For example, "code for 13800000012: 483920" gives 483920.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
		String sent = logs.get(logs.size() - 1).msg;
		assertTrue(sent.startsWith("code for " + phone + ": "));
		((EditText) code.findViewById(R.id.editTextVerifyCode)).setText(sent.substring(sent.length() - 6));
		code.findViewById(R.id.buttonCheckVerifyCode).performClick();
	}
}
