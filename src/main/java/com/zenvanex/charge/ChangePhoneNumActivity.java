/*
 * Asks for a new phone number that will replace the login number, or be bound as it, and checks
 * that no account already uses it. NextButtonListener validates the input, shows a progress
 * dialog, disables the button and starts RegisterCheckTask on a worker thread. RegisterCallback
 * then reports to resultHandler: 0 means the number is taken and clears the field, and 1 opens
 * RegisterInputVerifyCodeActivity with the number and flags and finishes this screen. The fields
 * are package-private so those helper classes can read and write them.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvanex.charge.utils.ChargeUtils;

public class ChangePhoneNumActivity extends ActionBarActivity {

	protected static final String TAG = "ChangePhoneNumActivity";
	EditText phoneEditText;
	Button nextButton;
	/**
	 * Starts as the "nativePhoneNum" extra, is overwritten with the typed text on each tap, and is
	 * forwarded to the verification screen.
	 */
	String phoneNum = "";
	/**
	 * Read from the "isBundLoginPhoneNum" extra; it chooses the toast wording for a taken number
	 * and is passed on unchanged.
	 */
	private boolean bindLoginPhone = false;

	Handler resultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int res = msg.arg1;
			if (res == 0){ //已有账户
				Toast.makeText(ChangePhoneNumActivity.this, bindLoginPhone?"该手机号已经被注册，不能绑定进行登录！":"该手机号已经被注册，不能替换当前的手机号进行登录！", Toast.LENGTH_LONG).show();
				phoneEditText.setText("");
			}else if (res == 1){ //如果是没有注册，则进入填写验证码界面进行下一步的注册流程
				try{
					Intent intent = new Intent(ChangePhoneNumActivity.this, RegisterInputVerifyCodeActivity.class);
					intent.putExtra("ischangeloginPhonenum",true);
					intent.putExtra("isBundLoginPhoneNum",bindLoginPhone);
					intent.putExtra("nativePhoneNum",phoneNum);
					startActivity(intent);
					ChangePhoneNumActivity.this.finish();
				}catch(Exception e){
					Log.d(TAG, "submitRegister error"+e.getMessage());
				}
			}
			// Runs for every outcome, so the dialog always closes and the button becomes usable
			// again, even after this screen has been finished.
			ProgressDialog dialog = (ProgressDialog)msg.obj;
			dialog.cancel();
			nextButton.setEnabled(true);
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_num);

		Intent intent = this.getIntent();
		phoneNum = intent.getStringExtra("nativePhoneNum");
		bindLoginPhone = intent.getBooleanExtra("isBundLoginPhoneNum", false);
		phoneEditText = (EditText)findViewById(R.id.editTextPhoneNum);
		nextButton = (Button)findViewById(R.id.buttonGetPasswordNext);
		nextButton.setOnClickListener(new NextButtonListener(this));
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}
		if (id == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
