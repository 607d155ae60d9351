/*
 * Handles a tap on the next button. It stores the typed number in the activity, then stops with a
 * toast when the device is offline or the number is empty or not a mobile number. Otherwise it
 * shows a non-cancelable dialog, disables the button and starts the registration check on a new
 * thread.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zenvanex.charge.utils.ChargeUtils;

class NextButtonListener implements View.OnClickListener {
	final ChangePhoneNumActivity phoneActivity;
	NextButtonListener(ChangePhoneNumActivity activity){
		this.phoneActivity = activity;
	}
	@Override
	public void onClick(View v) {
		// Stored before any check, so even rejected input replaces the activity's phoneNum.
		phoneActivity.phoneNum = (phoneActivity.phoneEditText.getText().toString());
		if (!ChargeUtils.isNetworkConnected(phoneActivity)){
			Toast.makeText(phoneActivity, "当前网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(phoneActivity.phoneNum)){
			Toast.makeText(phoneActivity, "手机号不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (!ChargeUtils.isMobileNumber(phoneActivity.phoneNum)){
			Toast.makeText(phoneActivity, "手机号格式不正确", Toast.LENGTH_LONG).show();
			return;
		}
		
		ProgressDialog dialog = new ProgressDialog(phoneActivity);
		dialog.setTitle("正在执行账号检查");
		dialog.setMessage("正在检查手机号是否被注册,请等待！");
		dialog.setCancelable(false);
		dialog.show();
		// Stays disabled until resultHandler re-enables it, so a second tap cannot start a
		// duplicate check while one is running.
		phoneActivity.nextButton.setEnabled(false);
		new Thread(new RegisterCheckTask(this, dialog)).start();
	}
}
