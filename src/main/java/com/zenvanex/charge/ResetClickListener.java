/*
 * Handles the confirm button. It rejects an empty password with a toast. Otherwise it stores the
 * password on the activity, shows a non-cancelable progress dialog, disables the button and starts
 * ResetTask on a new thread.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

// 更换或绑定登录手机号界面的确定按钮点击监听器
class ResetClickListener implements View.OnClickListener {

	final ChangePhoneNumSetPasswordActivity owner;

	ResetClickListener(ChangePhoneNumSetPasswordActivity activity) {
		owner = activity;
	}

	@Override
	public void onClick(View view) {
		//密码不能为空
		if(TextUtils.isEmpty(owner.passwordEdit.getText().toString())){
			Toast.makeText(owner,"密码不能为空",Toast.LENGTH_LONG).show();
		}else{
			// Must be stored before the thread starts, because ResetTask reads newPassword from
			// the activity rather than receiving it.
			owner.newPassword = owner.passwordEdit.getText().toString();
			ProgressDialog progressDialog =  new ProgressDialog(owner);
			progressDialog.setTitle("正在执行更换手机号");
			progressDialog.setMessage("正在执行更换手机号,请稍后！");
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Blocks repeat submissions while the request runs. The handler re-enables the button
			// only on failure.
			owner.resetButton.setEnabled(false);
			new Thread(new ResetTask(this, progressDialog)).start();
		}
	}
}
