package com.zenvanex.charge.utils;

public class AppConfig {

	// The backend's address, ending with "/"; callers append "Charge/...".
	public static String baseUrl = System.getProperty("charge.baseUrl", "http://127.0.0.1:8080/");

	// WeChat's OAuth server, ending with "/"; WXEntryActivity appends "sns/oauth2/access_token?...".
	public static String wxOAuthUrl = System.getProperty("charge.wxOAuthUrl", "http://127.0.0.1:8080/");

	public static boolean enableSync = false;

	public static String wxOpenId;

	public static String wxAccessToken;

	public static String wxRefreshToken;

	public static String wxScope;
}
