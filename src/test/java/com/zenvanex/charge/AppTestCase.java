package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.OssConfig;

/** Starts the backend stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BackendServer server;
	protected ChargeApplication app;

	@Before
	public void startBackend() throws Exception {
		server = BackendServer.start(0);
		AppConfig.baseUrl = server.baseUrl();
		OssConfig.endpoint = server.baseUrl().substring(0, server.baseUrl().length() - 1);
		app = (ChargeApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS,
				Manifest.permission.READ_PHONE_STATE);
	}

	/** An address where nothing answers: each request fails to connect. */
	protected static final String NO_BACKEND = "http://127.0.0.1:1/";

	/** The backend stand-in under a path outside Charge/: every app request gets a 404 status. */
	protected String erroringBackend() {
		return server.baseUrl() + "gone/";
	}

	@After
	public void stopBackend() throws Exception {
		server.stop();
	}

	/** Runs the main looper until the condition holds (worker threads post their results to it). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Sends one action to the backend stand-in as the app does (body through ChargeUtils.shiftChars). */
	protected JSONObject post(String path, JSONObject json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(ChargeUtils.shiftChars(json.toString()).getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Registers the phone at the backend, then logs in through LoginActivity as a user does; returns the user id. */
	protected String signIn(String phone) throws Exception {
		post("Charge/UserCenterController/login.do?action=register", new JSONObject().put("userid", "u" + phone)
				.put("nativephonenum", phone).put("password", "123456").put("category", "便利店").put("syncuuid", ""));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editTextLoginPhoneNum)).setText(phone);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("123456");
		((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
		login.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		return app.getCurrentUser();
	}
}
