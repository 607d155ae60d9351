/*
 * Runs on a worker thread and calls UserCenterApi.checkRegistered with the number last stored in
 * the activity. It passes a RegisterCallback that carries this task's dialog back to the
 * activity's handler.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;

import com.zenvanex.charge.sync.UserCenterApi;

class RegisterCheckTask implements Runnable {
	final NextButtonListener nextButtonListener;
	final ProgressDialog dialog;
	
	RegisterCheckTask(NextButtonListener nextButtonListener,ProgressDialog dialog){
		this.nextButtonListener=nextButtonListener;
		this.dialog=dialog;
	}
	@Override
	public void run() {
		new UserCenterApi().checkRegistered(nextButtonListener.phoneActivity.phoneNum,new RegisterCallback(this));
	}
}
