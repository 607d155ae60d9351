/*
 * Builds an object-store client from short-lived credentials the backend hands out, and holds a
 * keyboard helper. createClient posts the user's phone, encoded with ChargeUtils.shiftChars, to
 * the getStsToken action. It reads the credential JSON out of the reply's "userinfo" field and
 * builds the client with fixed timeouts and retry limits. Each failure along the way returns null
 * rather than throwing.
 */
package com.zenvanex.charge.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.zenvanex.charge.ChargeApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OssConfig {

	// The object store's address.
	public static String endpoint = System.getProperty("charge.ossEndpoint", "http://127.0.0.1:8080");

	public static String bucketName = "charge";

	public static OSSClient ossClient;

	/**
	 * A client with the object-store credentials the backend hands out (getStsToken); null when
	 * they can't be had. Blocks, so callers run it on a worker thread: the photo download of
	 * ChargeDetailActivity and the upload after ChargeInPutActivity saves a charge.
	 */
	public static OSSClient createClient(Context context) {
		// 向服务器申请oss凭据
		JSONObject credential;
		try {
			String url = AppConfig.baseUrl + "Charge/UserCenterController/login.do?action=getStsToken";
			JSONObject json = new JSONObject();
			// The phone comes from the application object and is the only field sent.
			json.put("phonenum", ((ChargeApplication) context.getApplicationContext()).getPhone());
			// Every char is shifted before sending, so the body on the wire is not plain JSON.
			String body = ChargeUtils.shiftChars(json.toString());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);

			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);

			HttpResponse response = httpClient.execute(post);

			// Any status other than 200 returns null without reading the body.
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				return null;
			}

			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject resultObj = new JSONObject(result);

			// "success" is compared as a string. A reply without it throws, which the catch below
			// also turns into null.
			if (!resultObj.getString("success").equals("true")) {
				// 申请oss凭据失败
				Log.d("OssConfig", "get error");
				return null;
			}

			// userinfo holds the credential object as a string, so it is parsed a second time.
			credential = new JSONObject(resultObj.getString("userinfo"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// A separate try: a key missing from the credential, or a failing provider or client
		// constructor, also gives null.
		try {
			// 用凭据创建客户端
			OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(credential.getString("accessKeyId"),
					credential.getString("secretKeyId"), credential.getString("securityToken"));

			ClientConfiguration conf = new ClientConfiguration();
			// 15-second connect and socket timeouts, at most 5 requests at once, and up to 2
			// retries after an error.
			conf.setConnectionTimeout(15 * 1000);
			conf.setSocketTimeout(15 * 1000);
			conf.setMaxConcurrentRequest(5);
			conf.setMaxErrorRetry(2);

			// Turns on the SDK's own logging on every call.
			OSSLog.enableLog();
			return new OSSClient(context.getApplicationContext(), endpoint, credentialProvider, conf);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hides the soft keyboard of the window that view is attached to; flags 0 passes no extra
	 * condition.
	 */
	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
