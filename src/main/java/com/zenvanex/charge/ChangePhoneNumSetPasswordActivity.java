/*
 * Shows the phone number passed in by the intent, takes a new password, and reports how a
 * bind-or-change of the login phone number ended. The reset button's ResetClickListener starts a
 * ResetTask on a worker thread. Its ResetCallback posts a Message to handler with arg1 0 for
 * success or 1 for failure, and the progress dialog in obj. The handler then shows a toast, closes
 * the screen on success or re-enables the button on failure, and cancels the dialog.
 */
package com.zenvanex.charge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/*更换或绑定登录手机号并设置密码界面*/
public class ChangePhoneNumSetPasswordActivity extends Activity {

	Button resetButton;
	private TextView phoneNumView;
	private boolean isBindPhone = false; //true: 绑定登录手机号; false: 更换登录手机号
	EditText passwordEdit ;
	/**
	 * Written by ResetClickListener just before ResetTask starts, and read by ResetTask on the
	 * worker thread.
	 */
	String phoneNum = "";
	String newPassword = "";

	/**
	 * Built while the activity is constructed on the main thread, so messages sent from the worker
	 * thread are handled on the UI thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String message = "";
			ProgressDialog progressDialog= (ProgressDialog)msg.obj;
			switch (msg.arg1) {
			case 0:
				message = (isBindPhone == true)?"恭喜您,绑定手机号成功！以后可以使用此手机号登录！":
					"恭喜您,更换手机号成功！请用新手机号重新登录！";
				
				Toast.makeText(ChangePhoneNumSetPasswordActivity.this,message, Toast.LENGTH_LONG).show();
				// A successful request closes the screen, so the button is never re-enabled in
				// this case.
				finish();
				break;
			case 1:
				message = (isBindPhone == true)?"绑定手机号失败，请重新尝试！"
						:"更换登录手机号失败，请重新尝试！";
				Toast.makeText(ChangePhoneNumSetPasswordActivity.this,message, Toast.LENGTH_LONG).show();
				// Re-enabled here because ResetClickListener disabled it before starting the
				// request.
				resetButton.setEnabled(true);
				break;
			}
			// Runs for either result code, so the dialog that ResetClickListener made
			// non-cancelable is always dismissed.
			progressDialog.cancel();
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_re_set_password);
		
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("nativePhoneNum");
		// Defaults to false, which selects the change-number wording in the toasts.
		isBindPhone = intent.getBooleanExtra("isBundLoginPhoneNum", false);
		
		phoneNumView = (TextView)findViewById(R.id.textViewPhoneNum);
		passwordEdit = (EditText)findViewById(R.id.editTextNewPassword);
		phoneNumView.setText(""+phoneNum);
		
		resetButton = (Button)findViewById(R.id.buttonReSetPassword); 
		resetButton.setOnClickListener(new ResetClickListener(ChangePhoneNumSetPasswordActivity.this));
	}
	
}
