/*
 * Runs on the worker thread that NextClickListener starts. It asks UserCenterApi whether the
 * activity's phoneNum is registered, and RegistrationCheckCallback carries the answer back.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;

import com.zenvanex.charge.sync.UserCenterApi;

	class CheckRegistrationTask implements Runnable {
		
		final NextClickListener listener;
		final ProgressDialog dialog;

		CheckRegistrationTask(NextClickListener listener, ProgressDialog dialog) {
			this.listener = listener;
			this.dialog = dialog;
		}

		@Override
		public void run() {
						
			UserCenterApi userCenterApi=new UserCenterApi();
			userCenterApi.checkRegistered(listener.activity.phoneNum, new RegistrationCheckCallback(this));
		}

		
	}
