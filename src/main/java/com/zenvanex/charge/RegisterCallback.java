/*
 * Turns checkRegistered's callbacks into resultHandler messages and attaches the task's dialog for
 * the handler to cancel. onSuccess sends 0, which the handler treats as an existing account;
 * onFailure sends 1, which leads on to code verification.
 */
package com.zenvanex.charge;

import android.os.Message;

import com.zenvanex.charge.utils.DeleteCallback;

class RegisterCallback implements DeleteCallback {
	final RegisterCheckTask registerCheckTask;
	RegisterCallback(RegisterCheckTask registerCheckTask){
		this.registerCheckTask=registerCheckTask;
	}
	@Override
	public void onFailure() {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = registerCheckTask.dialog;
		registerCheckTask.nextButtonListener.phoneActivity.resultHandler.sendMessage(msg);
	}

	@Override
	public void onSuccess() {
		Message msg = new Message();
		msg.arg1 = 0;
		msg.obj = registerCheckTask.dialog;
		registerCheckTask.nextButtonListener.phoneActivity.resultHandler.sendMessage(msg);			
	}

}
