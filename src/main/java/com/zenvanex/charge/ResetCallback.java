/*
 * Passes the result of the login-phone change to the activity's handler as a Message: arg1 is 0
 * for success or 1 for failure, and obj is the task's progress dialog so the handler can cancel
 * it.
 */
package com.zenvanex.charge;

import android.os.Message;

import com.zenvanex.charge.utils.ResultCallback2;

// 更换或绑定登录手机号的结果回调
class ResetCallback implements ResultCallback2 {

	final ResetTask task;

	ResetCallback(ResetTask task) {
		this.task = task;					
	}

	@Override
	public void onFailure() {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = task.dialog;
		task.listener.owner.handler.sendMessage(msg);
	}

	@Override
	public void onSuccess() {
		Message msg = new Message();
		msg.arg1 = 0;
		msg.obj = task.dialog;
		task.listener.owner.handler.sendMessage(msg);
	}
}
