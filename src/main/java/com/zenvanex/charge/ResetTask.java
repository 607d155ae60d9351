/*
 * Runs on a worker thread. It reads the current user id from ChargeApplication's preferences and
 * sends it with the activity's phone number and new password to UserCenterApi.changeLoginPhone,
 * with a ResetCallback that reports back through the activity's handler.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;

import com.zenvanex.charge.sync.UserCenterApi;

// 更换或绑定登录手机号任务
class ResetTask implements Runnable {

	final ResetClickListener listener;
	final ProgressDialog dialog;

	ResetTask(ResetClickListener listener, ProgressDialog dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		UserCenterApi userCenterApi = new UserCenterApi();
		// The cast needs the manifest to name ChargeApplication as the application class;
		// otherwise it throws ClassCastException on this thread.
		ChargeApplication application = (ChargeApplication) listener.owner.getApplicationContext();
		String userId = application.getCurrentUser();
		userCenterApi.changeLoginPhone(userId, listener.owner.phoneNum, listener.owner.newPassword, 
				new ResetCallback(this));
	}
}
