/*
 * Turns the checkRegistered outcome into a Message for GetPasswordActivity.checkHandler. Success
 * sends arg1 0 and failure sends arg1 1, and both carry the task's dialog for the handler to
 * cancel.
 */
package com.zenvanex.charge;

import android.os.Message;

import com.zenvanex.charge.utils.DeleteCallback;

	class RegistrationCheckCallback implements DeleteCallback {
		
		final CheckRegistrationTask task;

		RegistrationCheckCallback(CheckRegistrationTask task) {
			this.task = task;
		}

		@Override
		public void onSuccess() {
			 Message message=new Message();
			 message.arg1=0;
			 message.obj=task.dialog;
			 task.listener.activity.checkHandler.sendMessage(message);		
		}

		@Override
		public void onFailure() {
			 Message message=new Message();
			 message.arg1=1;
			 message.obj=task.dialog;
			 task.listener.activity.checkHandler.sendMessage(message);						
		}

	}
