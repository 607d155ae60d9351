/*
 * Handles the Next tap on GetPasswordActivity. It checks for a network, a non-empty number and the
 * format tested by ChargeUtils.isMobileNumber. It then shows a dialog the user cannot dismiss,
 * disables Next and starts CheckRegistrationTask on a new thread. Only checkHandler cancels that
 * dialog and enables the button again.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zenvanex.charge.utils.ChargeUtils;

	class NextClickListener implements View.OnClickListener{
		
		final GetPasswordActivity activity;
		
		NextClickListener(GetPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Stored before any check, so a rejected number still replaces the last one.
			activity.phoneNum=activity.phoneInput.getText().toString();
			if(!ChargeUtils.isNetworkConnected(activity)){
				Toast.makeText(activity, "当前网络不可用", Toast.LENGTH_LONG).show();
				return;
			}
			if (TextUtils.isEmpty(activity.phoneNum)) {
				Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_LONG).show();
				return;
		    }
			if(!ChargeUtils.isMobileNumber(activity.phoneNum)){
				Toast.makeText(activity, "手机号格式不正确", Toast.LENGTH_LONG).show();
				return;
			}
			final ProgressDialog dialog=new ProgressDialog(activity);
			dialog.setTitle("正在执行账号检查");
			dialog.setMessage("正在检查手机号是否被注册,请等待！");
			dialog.setCancelable(false);
			dialog.show();
			activity.nextButton.setEnabled(false);
			new Thread(new CheckRegistrationTask(this, dialog)).start();
		}
		

	}
