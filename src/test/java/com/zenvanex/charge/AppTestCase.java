package com.zenvanex.charge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.zenvanex.charge.utils.AppConfig;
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
}
