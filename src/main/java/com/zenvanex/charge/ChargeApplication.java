/*
 * Keeps the logged-in user's session values, such as login type, open ids, phone, user id, sync
 * uuid and activation flags, in the private SharedPreferences file "charge". Each getter reopens
 * that file and reads its key, with an empty-string or false default. It also copies the value
 * into a field, but no getter ever reads that field back. Each setter writes with commit and then
 * updates the field, so the next getter sees the new value. The SDK-initialized and policy-granted
 * flags live only in memory and start as false in every new process.
 */
package com.zenvanex.charge;

import base.storage.local.files.FileUtils;
import base.sync.client.manager.AppSyncManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.mob.MobSDK;
import com.mob.OperationCallback;
import com.tencent.bugly.Bugly;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class ChargeApplication extends Application {

	/**
	 * Reassigned by every getter and setter, so it only holds the most recently opened handle.
	 */
	private SharedPreferences prefs;
	private String loginType;
	private String openId;
	private String phone;
	private String userId;
	private String appSyncUuid;
	private String wxOpenId;
	private String avatarPath;
	private boolean activated;
	
	public IWXAPI wxApi;
	public AppSyncManager appSyncManager;
	private String appCategory;
	private boolean initialDataDone;
	private boolean sdkInitialized = false;
	private boolean policyGranted = false;

	public String getAppCategory()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		appCategory = prefs.getString("appcategory", "");
		
		return appCategory;
	}
	
	/**
	 * Derived from the stored user id rather than stored itself. For example, user id "42" gives
	 * the user image directory plus "42.jpg". With no user id saved, it gives the directory plus
	 * ".jpg".
	 */
	public String getAvatarPath()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		avatarPath = FileUtils.getUserImageDir() + prefs.getString("userid", "") + ".jpg";
		
		return avatarPath;
	}
	
	public String getLoginType()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		loginType = prefs.getString("logintype", "");
		
		return loginType;		
	}
	
	public String getOpenId()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		openId = prefs.getString("openid", "");	
		
		return openId;
	}
	
	public String getPhone()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		phone = prefs.getString("phone", "");	
		
		return phone;
	}
	
	public String getAppSyncUuid()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		appSyncUuid = prefs.getString("appsyncuuid", "");	
		
		return appSyncUuid;
	}
	
	// getCurrentUser, not getUserId: the android-all that this compiles against has a hidden int Context.getUserId()
	public String getCurrentUser()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		userId = prefs.getString("userid", "");	
		
		return userId;
	}
	
	public String getWxOpenId()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		wxOpenId = prefs.getString("wxopenid", "");	
		
		return wxOpenId;
	}
	
	/**
	 * Guarded by sdkInitialized, so repeated calls in one process run the SDK setup only once. The
	 * flag is set only after both SDKs have been initialized.
	 */
	public void initSdk() {
		if (!sdkInitialized) {
			MobSDK.init(this);

			// 提交授权结果
			MobSDK.submitPolicyGrantResult(true, new OperationCallback<Void>() {

				@Override
				public void onComplete(Void result) {
					setPolicyGranted(true);
				}

				@Override
				public void onFailure(Throwable throwable) {
					setPolicyGranted(false);
				}
				
			});
			
			Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);				
			
			sdkInitialized = true;
		}
	}
	
	/**
	 * Reads the key "isActivate", which setActivated writes. It is false until something stores
	 * true.
	 */
	public boolean isActivate()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		activated = prefs.getBoolean("isActivate", false);	
		
		return activated;
	}
	
	/**
	 * Reads the key "isInitialData", which setInitialDataDone writes.
	 */
	public boolean isInitialDataDone()
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		initialDataDone = prefs.getBoolean("isInitialData", false);	
		
		return initialDataDone;
	}
	
	/**
	 * Held only in memory, so it is false in each new process until initSdk's callback sets it.
	 */
	public boolean isPolicyGranted() {
		return policyGranted;
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a getter called right afterwards reads
	 * the new value.
	 */
	public void setActivated(boolean activated)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("isActivate", activated);
		editor.commit();
		
		this.activated = activated;
	}
	
	public void setAppCategory(String appCategory)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("appcategory", appCategory);
		editor.commit();
		
		this.appCategory = appCategory;
	}
		
	public void setInitialDataDone(boolean initialDataDone)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("isInitialData", initialDataDone);
		editor.commit();
		
		this.initialDataDone = initialDataDone;
	}
	
	/**
	 * Does no setup beyond the framework's; SDK setup happens only when initSdk is called.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public void setLoginType(String loginType)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("logintype", loginType);
		editor.commit();
		
		this.loginType = loginType;		
	}
	
	public void setPolicyGranted(boolean policyGranted) {
		this.policyGranted = policyGranted;
	}
	
	public void setOpenId(String openId)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("openid", openId);
		editor.commit();
		
		this.openId = openId;
	}
	
	public void setPhone(String phone)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("phone", phone);
		editor.commit();
		
		this.phone = phone;
	}
	
	public void setAppSyncUuid(String appSyncUuid)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("appsyncuuid", appSyncUuid);
		editor.commit();
		
		this.appSyncUuid = appSyncUuid;
	}
	
	/**
	 * Also changes what getAvatarPath returns, because the avatar file name is built from this
	 * key.
	 */
	public void setUserId(String userId)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("userid", userId);
		editor.commit();
		
		this.userId = userId;
	}
	
	public void setWxOpenId(String wxOpenId)
	{
		prefs = getSharedPreferences("charge", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("wxopenid", wxOpenId);
		editor.commit();
		
		this.wxOpenId = wxOpenId;
	}
}
