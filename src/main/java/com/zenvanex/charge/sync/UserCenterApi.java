/*
 * Client calls to a user-center HTTP service: recording membership points, binding a third-party
 * login, changing the login phone, checking whether a phone is registered and resetting a
 * password. Each POST builds a JSON object, passes its text through ChargeUtils.shiftChars and
 * sends the result as a UTF-8 application/json body to a URL under AppConfig.baseUrl. A reply is
 * read only on HTTP 200 and is judged by its "success" field compared with the text "true". Only
 * recordVipPoints starts its own thread; the other methods block the calling thread and report
 * through return values and optional callbacks.
 */
package com.zenvanex.charge.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.DeleteCallback;
import com.zenvanex.charge.utils.ResultCallback2;
import com.zenvanex.charge.utils.StringCallback;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.net.URLEncoder;

public class UserCenterApi {
	private static String TAG = "UserData";
	
	/**
	 * Returns at once; the outcome is only logged and is never reported to the caller.
	 */
	public static void recordVipPoints(final Context context, final String type){
		// 服务器中记录会员积分
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// Read inside the worker thread, so this is the application's current user
					// when the thread runs, not when the method was called.
					String userId = ((ChargeApplication)context.getApplicationContext()).getCurrentUser();


					String url = AppConfig.baseUrl + "Charge/UserCenterController/login.do?action=recordvippoints";
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("userid", userId);
					jsonObject.put("type", type);
					String requestStr = jsonObject.toString();	
					// The body sent is this transformed text rather than plain JSON; every POST in
					// this class applies the same step.
					requestStr = ChargeUtils.shiftChars(requestStr);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					StringEntity stringEntity = new StringEntity(requestStr, "UTF-8");  
					stringEntity.setContentType("application/json");  
					httpPost.setEntity(stringEntity);  
					HttpResponse httpResponse = httpClient.execute(httpPost);

					// A non-200 status falls through with no log line at all.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String httpResponseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						jsonObject = new JSONObject(httpResponseStr);
						// getString throws if "success" is missing, and the catch below logs that
						// as an error.
						if (jsonObject.getString("success").equals("true")){
							Log.i(TAG, "recordVipPoints  success!!!");
						}else{
							Log.d(TAG, "recordVipPoints error!!!");
						}
					}
				}catch (Exception e){
					Log.d(TAG, "recordVipPoints error: " + e);
				}
			}
		}).start();
	}

	/**
	 * Blocks until the reply arrives. The callback receives the raw "success" text, so it sees
	 * values other than "true" too. No callback runs when the status is not 200 or when the body
	 * or result is empty.
	 */
	public void bindThirdPartyLogin(String userid, String openId, String logintype, StringCallback callback){
		try{
			String url = AppConfig.baseUrl + "Charge/UserCenterController?action=bundloginthird";
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userid", userid);
			jsonObject.put("openid", openId);
			jsonObject.put("logintype", logintype);
			String requestStr = jsonObject.toString();	
			requestStr = ChargeUtils.shiftChars(requestStr);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity stringEntity = new StringEntity(requestStr, "UTF-8");  
			stringEntity.setContentType("application/json");  
			httpPost.setEntity(stringEntity);  
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
				String httpResponseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				if (TextUtils.isEmpty(httpResponseStr)) return ;
				
				jsonObject = new JSONObject(httpResponseStr);
				String result = jsonObject.getString("success");
				if (TextUtils.isEmpty(result)) return ;
				if (callback != null){
					callback.onResult(result);
				}
			}
		}catch (Exception e){
			// Every failure, including network errors and a missing "success" key, reaches the
			// caller as an unchecked exception, not through the callback.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns true and calls onSuccess only when the status is 200, the body is non-empty and
	 * "success" equals "true". Every other outcome, including an exception, logs, calls onFailure
	 * and returns false.
	 */
	public boolean changeLoginPhone(String userid, String phonenum, String password, ResultCallback2 callback){
		try{
			String url = AppConfig.baseUrl + "Charge/UserCenterController?action=changeloginphonenum";
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userid", userid);
			jsonObject.put("newphonenum", phonenum);
			jsonObject.put("newpassword", password);
			String requestStr = jsonObject.toString();	
			requestStr = ChargeUtils.shiftChars(requestStr);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity stringEntity = new StringEntity(requestStr, "UTF-8");  
			stringEntity.setContentType("application/json");  
			httpPost.setEntity(stringEntity);  
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
				String httpResponseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				if (!TextUtils.isEmpty(httpResponseStr)){
					jsonObject = new JSONObject(httpResponseStr);

					String result = jsonObject.getString("success");
					// The isEmpty check runs before equals; a value such as "false" drops to the
					// shared failure path below.
					if (!TextUtils.isEmpty(result) && result.equals("true")){
						Log.i(TAG, "changePhonenum success!!!");
						if (callback != null) callback.onSuccess();
						return true;
					}
				}
			}
			Log.d(TAG, "changePhonenum Error!!!");
			if (callback != null) callback.onFailure();
			return false;
		}catch (Exception e){
			Log.d(TAG, "changePhonenum Error: " + e);
			if (callback != null) callback.onFailure();
			return false;
		}
	}
	
	/**
	 * Asks by GET whether a phone number is registered. It returns true with onSuccess when
	 * "success" is "true", and false with onFailure for any other value. A non-200 status returns
	 * true with no callback, and exceptions are rethrown unchecked.
	 */
	public boolean checkRegistered(String phonenum, DeleteCallback callback){
		try{
			// String.valueOf turns a null phone into the text "null", which is then URL-encoded
			// into the query.
			String url = AppConfig.baseUrl + "Charge/UserCenterController?action=isregistered&phonenum="
					+ URLEncoder.encode(String.valueOf(phonenum), "UTF-8");
			HttpGet httpGet = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
				String httpResponseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				JSONObject jsonObject = new JSONObject(httpResponseStr);
				String result = jsonObject.getString("success");
				if (result.equals("true")){
					Log.i(TAG, "this phonenum is Registered!!!");
					if (callback != null) callback.onSuccess();
					return true;
				}else{
					Log.d(TAG, "this phonenum isnt Registered!!!");
					if (callback != null) callback.onFailure();
				}
			}else{
				return true;// 失败表示 这个用户已经注册
			}
			// Reached only after onFailure, for a 200 reply whose "success" is not "true".
			return false;
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keyed by phone number rather than user id. It returns true with onSuccess only for a 200
	 * reply whose "success" equals "true". A non-200 status, any other value or any exception ends
	 * in onFailure and false. An empty body goes straight to the JSON parser, and the exception it
	 * throws is caught below.
	 */
	public boolean resetPassword(String phonenum, String password, ResultCallback2 callback){
		try {
			String url = AppConfig.baseUrl + "Charge/UserCenterController?action=resetpassword";
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phonenum", phonenum);
			jsonObject.put("newpassword", password);
			String requestStr = jsonObject.toString();	
			requestStr = ChargeUtils.shiftChars(requestStr);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			StringEntity stringEntity = new StringEntity(requestStr, "UTF-8");  
			stringEntity.setContentType("application/json");  
			httpPost.setEntity(stringEntity);  
			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
				String httpResponseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				jsonObject = new JSONObject(httpResponseStr);
				String result = jsonObject.getString("success");
				if (result.equals("true")){
					Log.i(TAG, "password is reset success!!!");
					if (callback != null) callback.onSuccess();
					return true;
				}else{
					Log.d(TAG, "password reset Error!!!");
					if (callback != null) callback.onFailure();
					return false;
				}
			}
			// 获取响应失败
			if (callback != null) callback.onFailure();
			return false;
		} catch (Exception e) {
			Log.d(TAG, "password reset Error: " + e);
			if (callback != null) callback.onFailure();
			return false;
		}
	}
}
