/*
 * Stateless static helpers shared across the app: the request-body encoding, id generation,
 * network and input checks, and Android intents for sharing and SMS. Both share methods read their
 * texts from the "charge" preferences. shareApp also records VIP points through UserCenterApi.
 */
package com.zenvanex.charge.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.zenvanex.charge.sync.UserCenterApi;

import java.util.ArrayList;
import java.util.UUID;

public class ChargeUtils {

	// Wire encoding of a request body: every char code of the text plus 1 (the server takes 1 off each).
	public static String shiftChars(String text) {
		// Example: "{" (code 123) becomes "|" (124). A char at 0xFFFF wraps to 0 through the cast.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] + 1);
		}
		return new String(chars);
	}

	public static String generateId() {
		// A random UUID with its four dashes removed, so always 32 lowercase hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network (a null NetworkInfo) counts as not connected.
		return info != null && info.isConnected();
	}

	public static boolean isMobileNumber(String phone) {
		// Exactly 11 digits: 1, then 3 to 9, then nine more. For example, 13800000010 passes;
		// 12800000010 and null fail.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	// A non-negative amount with at most two decimals.
	public static boolean isDecimal(String text) {
		// Example: "12", "12.5" and "12.50" pass; "12.", ".5", "12.345" and "-1" fail.
		return text != null && text.matches("^\\d+(\\.\\d{1,2})?$");
	}

	public static boolean tryParseDouble(String text) {
		try {
			// Only whether parsing works is returned; the value is dropped. A null text throws
			// inside parseDouble and is caught, giving false.
			Double.parseDouble(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// The privacy policy's file in assets.
	public static String getAgreementFileName() {
		return "privacy_policy.txt";
	}

	// Shares the app with the texts the login saved, and records the share points.
	public static void shareApp(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("charge", Context.MODE_PRIVATE);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("sharetitle", ""));
		// Missing keys give empty strings, so with none saved the text is a single space.
		intent.putExtra(Intent.EXTRA_TEXT, prefs.getString("sharetext", "") + " " + prefs.getString("shareurl", ""));
		activity.startActivity(Intent.createChooser(intent, "分享到"));
		// Recorded as soon as the chooser is started, whether or not the user then picks a target.
		UserCenterApi.recordVipPoints(activity, "share");
	}

	// Shares the link to a customer's account at this shop.
	public static void sharePersonCharges(Activity activity, String userId, String personId) {
		SharedPreferences prefs = activity.getSharedPreferences("charge", Context.MODE_PRIVATE);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("sharetitle", ""));
		// Example: with shareurl X, userId u1 and personId p7 the text is X?userid=u1&personid=p7;
		// the ids are appended as they are.
		intent.putExtra(Intent.EXTRA_TEXT, prefs.getString("shareurl", "") + "?userid=" + userId + "&personid=" + personId);
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}

	public static void sendSms(Context context, String phone, String text) {
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits text too long for one SMS into parts sent as one multipart message.
		// The toast shows right after handing off, not on delivery.
		ArrayList<String> parts = smsManager.divideMessage(text);
		smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
		Toast.makeText(context, "短信已发送", Toast.LENGTH_SHORT).show();
	}
}
