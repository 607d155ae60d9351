// Stands in for Tencent's QQ sign-in SDK (com.tencent.tauth), which no registry serves; there is
// no QQ app here. login answers the listener as a completed sign-in does, with a JSONObject whose
// "openid" is derived from the app id (no network), so nothing comes back through
// onActivityResultData.
package com.tencent.tauth;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {

	private String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject response = new JSONObject();
		try {
			response.put("openid", UUID.nameUUIDFromBytes(appId.getBytes()).toString().replace("-", "").toUpperCase());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		listener.onComplete(response);
	}

	public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
	}
}
