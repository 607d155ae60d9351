/*
 * Robolectric tests of the about screen and its linked info screens, VIP points for sharing and
 * the feedback screen, all against the test backend in server. Each test signs in with its own
 * phone number and drives views by clicking. The screens work on background threads, so results
 * are awaited with waitFor on toasts, dialogs or backend state. BackendServer.versionCode is
 * raised to make the backend report a newer release, and put back in finally. The last test stops
 * the server to reach the error paths.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The about and info screens, the VIP points record and feedback. */
public class AboutActivityTest extends AppTestCase {

	/**
	 * The version label is also the check-for-update button.
	 */
	private void tapVersion(AboutActivity about) {
		about.findViewById(R.id.textViewVersionName).performClick();
	}

	@Test
	public void checksTheVersionAgainstTheBackendAndOpensTheInfoScreens() throws Exception {
		signIn("13800000023");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("赊账记账  1.5.7", ((TextView) about.findViewById(R.id.textViewVersionName)).getText().toString());

		// With the backend's versionCode at 157, the check finds nothing newer.
		tapVersion(about);
		waitFor(() -> "恭喜您，您的版本已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

		// 158 makes the check offer an update. finally puts back 157 so later checks see the
		// current version again, even if the wait fails.
		BackendServer.versionCode = 158;
		try {
			tapVersion(about);
			waitFor(() -> "发现新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		} finally {
			BackendServer.versionCode = 157;
		}
		// The positive button opens the update page as a VIEW intent at the backend's update
		// address.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work so the activity the click starts can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals(server.baseUrl() + "update", update.getDataString());

		// With no active network the check stops locally; the toast is there at once, so no
		// waitFor is needed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapVersion(about);
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());

		// rows and screens pair up by index; each row must start its screen.
		int[] rows = { R.id.relativeLayoutWeixinGongzhonghao, R.id.relativeLayoutContactInformation, R.id.relativeLayoutFAQ,
				R.id.textViewServiceAgreement, R.id.textViewPrivacyPolicy, R.id.relativeLayoutFeedBack };
		Class<?>[] screens = { GongzhonghaoActivity.class, ContactInformationActivity.class, FAQActivity.class,
				ServiceAgreementActivity.class, PrivacyPolicyActivity.class, FeedbackActivity.class };
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			Intent intent = shadowOf(about).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// The first five screens show text: each is built, its content view must equal
			// getContent, and the text must be over 20 chars. Feedback, index 5, is only checked
			// by class.
			if (i < 5) {
				FAQActivity screen = Robolectric.buildActivity((Class<FAQActivity>) screens[i], intent).setup().get();
				assertEquals(screen.getContent(), ((TextView) screen.findViewById(R.id.textViewContent)).getText().toString());
				assertTrue(screen.getContent().length() > 20);
			}
		}
	}

	@Test
	public void sharingTheAppIsRecordedAsVipPoints() throws Exception {
		String user = signIn("13800000022");
		VipPointsRecordActivity first = Robolectric.buildActivity(VipPointsRecordActivity.class).setup().get();
		// Each share through the menu item must add one record on the backend: 1 after the first,
		// 2 after the second.
		for (int i = 1; i <= 2; i++) {
			first.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(first).getNextStartedActivity().getAction());
			// A copy of i that the lambda can capture.
			int count = i;
			waitFor(() -> pointRecords(user) == count);
		}
		// A fresh screen loads both records; row 1 must be a share worth 10 points.
		VipPointsRecordActivity records = Robolectric.buildActivity(VipPointsRecordActivity.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.listViewVipPointsRecordDetail);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("分享本软件", ((TextView) list.getChildAt(1).findViewById(R.id.textViewType)).getText().toString());
		assertEquals("10 分", ((TextView) list.getChildAt(1).findViewById(R.id.textViewPoints)).getText().toString());
	}

	/**
	 * Counts the user's points records by asking the backend directly. Checked exceptions are
	 * rethrown unchecked so this can run inside a waitFor lambda.
	 */
	private int pointRecords(String user) {
		try {
			return post("Charge/DebtCenterController?action=getvippointrecords", new JSONObject().put("userid", user))
					.getJSONArray("points").length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void feedbackIsRefusedWhenEmptyOrShortAndSentOtherwise() throws Exception {
		String user = signIn("13800000024");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText input = (EditText) feedback.findViewById(R.id.textViewFeedback);
		// Empty input is refused before any request, so the toast is checked without waiting.
		feedback.findViewById(R.id.buttonSubmitFeedback).performClick();
		assertEquals("需要先填写反馈意见，再提交", ShadowToast.getTextOfLatestToast());
		input.setText("太慢了");
		feedback.findViewById(R.id.buttonSubmitFeedback).performClick();
		// "太慢了" is 3 chars, under the 12 the message asks for. The text below has exactly 12 and
		// goes through.
		assertEquals("反馈意见不能少于12个字符，麻烦再多赐教一点，非常的感谢", ShadowToast.getTextOfLatestToast());

		// the backend stand-in logs what it receives
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, even when the wait
		// fails.
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			input.setText("希望能按客户名字搜索账目");
			feedback.findViewById(R.id.buttonSubmitFeedback).performClick();
			waitFor(() -> "您的意见提交成功,感谢您宝贵意见！！！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setOut(out);
		}
		// The user's id and the text must reach the backend, and the input is cleared after a
		// successful submit.
		assertTrue(log.toString("UTF-8").contains("feedback from " + user + ": 希望能按客户名字搜索账目"));
		assertEquals("", input.getText().toString());
	}

	@Test
	public void anUnreachableBackendIsReportedAndFeedbackCanBeSentAgain() throws Exception {
		signIn("13800000025");
		// Stopped before the screen opens, so both the version check and the feedback must fail
		// with their own toasts.
		server.stop();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		tapVersion(about);
		waitFor(() -> "检查新版本失败，请重试！或稍后再试".equals(ShadowToast.getTextOfLatestToast()));

		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.textViewFeedback)).setText("希望能按客户名字搜索账目");
		feedback.findViewById(R.id.buttonSubmitFeedback).performClick();
		waitFor(() -> "提交失败，还得麻烦您重新提交".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed submit the button is enabled again, so the same feedback can be sent once
		// more.
		assertTrue(feedback.findViewById(R.id.buttonSubmitFeedback).isEnabled());
	}
}
