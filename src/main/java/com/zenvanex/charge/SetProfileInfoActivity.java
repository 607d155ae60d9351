/*
 * Lets the user edit a shop name and address, starting from the "name" and "address" extras of the
 * launching intent, and saves them on the server. A click on save checks the network and both
 * fields on the main thread, shows a modal progress dialog and hands the request to a background
 * thread. That thread posts a body built from the current user and both fields, and when the
 * reply's "success" is "true" it also stores both values in the "charge" shared preferences. It
 * reports through handler with arg1 0 for success or 1 for failure and the dialog in obj; the
 * handler closes the dialog and then either finishes with result code 500 or shows a retry toast.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SetProfileInfoActivity extends ActionBarActivity {

	private EditText nameEditText;
	private EditText addressEditText;
	private Button saveButton;

	private static String logTag = "SetProfileInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_profile_info);
		saveButton = (Button) this.findViewById(R.id.buttonSaveShopProfile);
		nameEditText = (EditText) this.findViewById(R.id.editTextShopProfileName);
		addressEditText = (EditText) this.findViewById(R.id.editTextShopProfileAddress);
		Intent intent = this.getIntent();
		String name = intent.getStringExtra("name");
		String address = intent.getStringExtra("address");
		nameEditText.setText(name);
		addressEditText.setText(address);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Read on the main thread and captured as finals, so the worker thread below uses
				// these strings and never touches the EditText views.
				final String name = nameEditText.getText().toString();
				final String address = addressEditText.getText().toString();
				// The checks run in this order and stop at the first failure, each with its own
				// toast, so nothing is sent unless all of them pass.
				if(!ChargeUtils.isNetworkConnected(SetProfileInfoActivity.this)){
					Toast.makeText(SetProfileInfoActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();
					return;
				}
				if (name == null || ("").equals(name)) {
					Toast.makeText(SetProfileInfoActivity.this, "名称不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				if (address == null || ("").equals(address)) {
					Toast.makeText(SetProfileInfoActivity.this, "地址不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				// Counts chars in each field on its own: a 13-character name is rejected even with
				// a short address, while exactly 12 passes.
				if(name.length() > 12 || address.length() > 12){
					Toast.makeText(SetProfileInfoActivity.this, "名称或地址长度不能超过12个字符", Toast.LENGTH_LONG).show();
					return;
				}
				
				final ProgressDialog progressDialog = new ProgressDialog(SetProfileInfoActivity.this);
				progressDialog.setTitle("设置账户信息");
				progressDialog.setMessage("正在设置账户信息,请等待！");
				// Not cancelable, so the user cannot dismiss it; only the handler closes it once
				// the thread reports.
				progressDialog.setCancelable(false);
				progressDialog.show();
				new Thread(new Runnable() {

					public void run() {
						try {
							String url = AppConfig.baseUrl +"Charge/UserCenterController/login.do?action=setprofileinfo";
							JSONObject obj_profileinfo = new JSONObject();
							obj_profileinfo.put("userid", ((ChargeApplication)getApplicationContext()).getCurrentUser());
							obj_profileinfo.put("name", name);
							obj_profileinfo.put("address", address);
							// The request body is whatever ChargeUtils.shiftChars returns for the
							// JSON text, sent as UTF-8 and labelled application/json.
							String entity = ChargeUtils.shiftChars(obj_profileinfo.toString());
							HttpClient httpClient = new DefaultHttpClient();
							HttpPost httpPost = new HttpPost(url);
							StringEntity stringEntity = new StringEntity(entity, "UTF-8");
							stringEntity.setContentType("application/json");
							httpPost.setEntity(stringEntity);
							HttpResponse httpResponse = httpClient.execute(httpPost);
							// Any status other than 200 counts as failure without the body being
							// read.
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
								JSONObject jsonResponse = new JSONObject(response);
								String result = jsonResponse.getString("success");
								if (result.equals("true")) {
									// Stored locally only after the server accepts; each line
									// commits its own editor.
									getSharedPreferences("charge", MODE_PRIVATE).edit().putString("profileinfoshopname", name).commit();
									getSharedPreferences("charge", MODE_PRIVATE).edit().putString("profileinfoshopaddress", address).commit();
									Message message = new Message();
									message.arg1 = 0;
									message.obj = progressDialog;
									handler.sendMessage(message);
									Log.i(logTag,"set profileinfo success!!!");
								}else{
									Message message = new Message();
									message.arg1 = 1;
									message.obj = progressDialog;
									handler.sendMessage(message);
									Log.d(logTag,"set profileinfo error!!!");
								}
							} else {
								// obtainMessage(0, 1, 0, progressDialog) sets what 0, arg1 1, arg2
								// 0 and obj to the dialog, so the handler takes the same failure
								// branch as the arg1 = 1 message above.
								handler.sendMessage(handler.obtainMessage(0, 1, 0, progressDialog));
							}
							httpClient.getConnectionManager().shutdown();
						} catch (Exception e) {
							Log.d(logTag, "set profileinfo error: " + e);
							// Any exception, from building the JSON, the network or parsing the
							// reply, ends in this failure message, so the dialog still gets
							// closed.
							handler.sendMessage(handler.obtainMessage(0, 1, 0, progressDialog));
						}
					}
				}).start();
			}
			
			
		});
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may close the dialog, show toasts and call finish().
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			ProgressDialog progressDialog = (ProgressDialog) msg.obj;
			progressDialog.cancel();
			int outcome = msg.arg1;
			if(outcome == 0){
				// Result code 500 reaches the starting activity only on success; on failure the
				// screen stays open for another try.
				SetProfileInfoActivity.this.setResult(500);
				SetProfileInfoActivity.this.finish();
			}else if(outcome ==1){
				Toast.makeText(SetProfileInfoActivity.this, "账户信息设置失败，请重新尝试", Toast.LENGTH_LONG).show();
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item shares the app; home, the up arrow enabled in onCreate, closes the
		// screen and still falls through to the superclass.
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}else if(id == android.R.id.home){
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
