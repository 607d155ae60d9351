package com.zenvanex.charge.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.sdk.android.oss.OSSClient;

public class OssConfig {

	// The object store's address.
	public static String endpoint = System.getProperty("charge.ossEndpoint", "http://127.0.0.1:8080");

	public static String bucketName = "charge";

	public static OSSClient ossClient;

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
