/*
 * First step of password recovery. The user types a phone number, NextClickListener checks it and
 * starts CheckRegistrationTask, and RegistrationCheckCallback sends the answer to checkHandler.
 * The fields are package-private because those classes read and write them directly.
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

public class GetPasswordActivity extends ActionBarActivity {
	protected static final String TAG = "GetPasswordActivity";
	EditText phoneInput;
	Button nextButton;
	/**
	 * Written by NextClickListener on each tap, before validation, and read by checkHandler when
	 * it builds the intent.
	 */
	String phoneNum="";
	//进入查询
	Handler checkHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// arg1 0 opens RegisterInputVerifyCodeActivity in recovery mode with the number and
			// closes this screen. arg1 1 reports the number as unregistered and clears the input.
			if(msg.arg1==0){//已被注册
				try{
					//进入验证码
					Intent intent = new Intent(GetPasswordActivity.this, RegisterInputVerifyCodeActivity.class);  
					intent.putExtra("isgetpassword", true);
					intent.putExtra("nativePhoneNum", phoneNum);
					startActivity(intent);
					GetPasswordActivity.this.finish();
				} catch (Exception e) {
					Log.d(TAG, "submitRegister error"+e.getMessage());
				}
				
			}else if(msg.arg1==1){//未被注册
				Toast.makeText(GetPasswordActivity.this, "该手机号目前还没有被注册，还不能查找密码！", Toast.LENGTH_LONG).show();
				phoneInput.setText("");
			}
			// The dialog is cancelled and the button enabled for every message, after either
			// branch.
			ProgressDialog dialog=(ProgressDialog)msg.obj;
			dialog.cancel();
			nextButton.setEnabled(true);
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_password);
		
		phoneInput=(EditText)this.findViewById(R.id.editTextPhoneNum);
		nextButton=(Button)this.findViewById(R.id.buttonGetPasswordNext);
		nextButton.setOnClickListener(new NextClickListener(this));
		
		ActionBar actionBar=this.getSupportActionBar();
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
		
		if(id==android.R.id.home){
			this.finish();
		}
		
			
		return super.onOptionsItemSelected(item);
	}

}
