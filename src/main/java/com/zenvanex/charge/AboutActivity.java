/*
 * Runs the app's about screen. It shows the installed version name and links each row to another
 * screen, the app market or a web page. Tapping the version text runs an update check:
 * checkVersion shows a progress dialog and starts a worker thread, which posts a JSON body to the
 * server, compares the returned version code with the installed one, and reports an outcome code
 * through updateHandler. The handler is created with the activity on the main thread, so it closes
 * the dialog carried in the message and shows an upgrade prompt or a toast there.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.MarketUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends ActionBarActivity {
	private RelativeLayout feedbackLayout;
	private RelativeLayout commentLayout;
	private RelativeLayout weixinLayout;
	protected static final String TAG = "AboutActivity";
	/**
	 * Loaded in onCreate from the "charge" preferences; the upgrade prompt reads the download URL
	 * from it, so it must be set before any update result arrives.
	 */
	private SharedPreferences preferences;
	private TextView versionNameView;
	private RelativeLayout contactLayout;
	private RelativeLayout faqLayout;
	private TextView beianView;
	private TextView serviceAgreementView;
	private TextView privacyPolicyView;
	/**
	 * Receives the update-check outcome from the worker thread and runs it on the main thread,
	 * where dialogs and toasts may be shown.
	 */
	private Handler updateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Outcome codes set by sendResult: 0 means a newer version exists, 1 means the check
			// failed, and 2 means the installed version is current.
			int result = msg.arg1;
			ProgressDialog dialog = (ProgressDialog)msg.obj;
			// The dialog travels in msg.obj and is cancelled before branching, so every outcome,
			// including an unknown code, closes it.
			dialog.cancel();
			if (result == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
				builder.setTitle("发现新版本");
				builder.setMessage("升级至最新版本后您将体验到更多新增功能和优化。\n升级不会删除之前记录的账目，会全部保持原样，请放心升级。\n请点击确认开始更新。");
				// Not cancelable, so the prompt stays until the user taps confirm.
				builder.setCancelable(false);
				builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try{
							Intent intent = new Intent();        
							intent.setAction(Intent.ACTION_VIEW); 
							// Targets the stock browser component explicitly; if that activity is
							// not installed, startActivity throws and the catch block retries with
							// a plain view intent that any handler can take.
							intent.setClassName("com.android.browser","com.android.browser.BrowserActivity"); 
							// Falls back to the built-in address when the "chargeupdateurl" key is
							// missing from preferences.
							intent.setData(Uri.parse(preferences.getString("chargeupdateurl", "http://www.update-site.example/"))); 				        
					        startActivity(intent); 
						}catch(Exception e){
							Intent intent = new Intent(); 
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(preferences.getString("chargeupdateurl", "http://www.update-site.example/")));
							startActivity(intent);
						}
						
					}
				});
				AlertDialog alertDialog = builder .create();
				alertDialog.show();
			}else if(result == 1){
				Toast.makeText(AboutActivity.this, "检查新版本失败，请重试！或稍后再试", Toast.LENGTH_LONG).show();
			}else if(result == 2){
				Toast.makeText(AboutActivity.this, "恭喜您，您的版本已经是最新版本！", Toast.LENGTH_LONG).show();
			}
			// Returning false lets Handler's own handleMessage run as well; this Handler is not
			// subclassed, so that step does nothing.
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		preferences = this.getSharedPreferences("charge", Context.MODE_PRIVATE);
		versionNameView=(TextView)findViewById(R.id.textViewVersionName);
		versionNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkVersion();
			}
		});
		PackageManager packageManager = this.getPackageManager();
		try {
			// Only versionName is used here; if the package lookup fails, the view keeps whatever
			// text the layout gave it.
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionNameView.setText("赊账记账  "+packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		commentLayout=(RelativeLayout)findViewById(R.id.relativeLayoutComment);
		commentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MarketUtils.openMarket("com.zenvanex.charge", "", AboutActivity.this);
			}
		});
		weixinLayout=(RelativeLayout)findViewById(R.id.relativeLayoutWeixinGongzhonghao);
		weixinLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, GongzhonghaoActivity.class);
				startActivity(intent);
			}
		});
		contactLayout=(RelativeLayout)findViewById(R.id.relativeLayoutContactInformation);
		contactLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, ContactInformationActivity.class);
				startActivity(intent);
			}
		});
		faqLayout=(RelativeLayout)findViewById(R.id.relativeLayoutFAQ);
		faqLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, FAQActivity.class);
				startActivity(intent);
			}
		});
		feedbackLayout=(RelativeLayout)findViewById(R.id.relativeLayoutFeedBack);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		beianView = (TextView)findViewById(R.id.textViewBeian);
		beianView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();        
				intent.setAction(Intent.ACTION_VIEW); 
		        // Opened with an implicit view intent, so the system chooses which app shows the
		        // page.
		        intent.setData(Uri.parse("https://beian.miit.gov.cn/"));  
		        startActivity(intent);
			}
		});
		serviceAgreementView=(TextView)findViewById(R.id.textViewServiceAgreement);
		serviceAgreementView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, ServiceAgreementActivity.class);
				startActivity(intent);				
			}
		});
		privacyPolicyView=(TextView)findViewById(R.id.textViewPrivacyPolicy);
		privacyPolicyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
				startActivity(intent);				
			}
		});
		
		// Turns on the up arrow; onOptionsItemSelected handles its android.R.id.home id by
		// finishing this screen.
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.charge, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The menu item with the action_settings id shares the app instead of opening
			// settings.
			ChargeUtils.shareApp(this);
			return true;
		}
		if (id == android.R.id.home) {
			// After finishing, control still falls through to the superclass handler.
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Runs only when a network is connected; offline, it shows a toast and returns before any
	 * dialog or thread is created.
	 */
	private void checkVersion(){
		if (!ChargeUtils.isNetworkConnected(this)){
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle("版本升级");
		dialog.setMessage("正在检查应用版本中,请稍后！");
		// The dialog cannot be dismissed by the user; only updateHandler cancels it, once
		// sendResult has delivered it back.
		dialog.setCancelable(false);
		dialog.show();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					String url = AppConfig.baseUrl+"Charge/UserCenterController/login.do?action=checkversion";
					JSONObject object = new JSONObject();
					// The request body holds the phone number from the application object, and the
					// JSON text is passed through ChargeUtils.shiftChars before it is sent.
					object.put("phonenum", ((ChargeApplication)AboutActivity.this.getApplicationContext()).getPhone());
					String json = ChargeUtils.shiftChars(object.toString());
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					HttpEntity entity = new StringEntity(json,HTTP.UTF_8);  
					((StringEntity)entity).setContentType("application/json");  
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);
					// Any status other than 200 is reported as outcome 1.
					if (HttpStatus.SC_OK==response.getStatusLine().getStatusCode()){
						String result = EntityUtils.toString(response.getEntity(), "UTF-8");
						JSONObject resultObject = new JSONObject(result);
						// The "success" field is compared as the string "true"; any other value
						// reports outcome 1.
						if (resultObject.getString("success").equals("true")){
							// "userinfo" arrives as a string containing JSON, so it is parsed a
							// second time to read "versioncode".
							String userinfo = resultObject.getString("userinfo");
							JSONObject userInfoObject = new JSONObject(userinfo);
							PackageManager packageManager = AboutActivity.this.getPackageManager();
							try {
								PackageInfo packageInfo = packageManager.getPackageInfo(AboutActivity.this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
								int localVersion = packageInfo.versionCode;
								// The server's version code is a string parsed to an int. Example:
								// installed 12 and server "13" gives outcome 0, the prompt;
								// installed 12 and server "12" gives 2, already current.
								if (localVersion < Integer.valueOf(userInfoObject.getString("versioncode"))){
									sendResult(0);
								}else if(localVersion >= Integer.valueOf(userInfoObject.getString("versioncode"))){
									sendResult(2);
								}
							} catch (PackageManager.NameNotFoundException e) {
							}
						}else {
							sendResult(1);
						}
					}else {
						sendResult(1);
					}
					// Releases the client's connections once a response has been handled.
					httpClient.getConnectionManager().shutdown();
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
					sendResult(1);
					Log.d(TAG, String.valueOf(e.getMessage()));
				}catch(ClientProtocolException e){
					e.printStackTrace();
					sendResult(1);
					Log.d(TAG, String.valueOf(e.getMessage()));
				}catch(IOException e){
					e.printStackTrace();
					sendResult(1);
					Log.d(TAG, String.valueOf(e.getMessage()));
				}catch(JSONException e){
					e.printStackTrace();
					sendResult(1);
					Log.d(TAG, String.valueOf(e.getMessage()));
				}
			}
			// Packs the outcome and the dialog into a Message, so the handler can close the dialog
			// that this call created.
			private void sendResult(int result) {
				Message msg = new Message();
				msg.arg1 = result;
				msg.obj = dialog;
				updateHandler.sendMessage(msg);
			}
		});
		thread.start();
	}
}
