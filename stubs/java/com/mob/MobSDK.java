// Stands in for Mob's SDK core (com.mob), which no registry serves; it set up the SMS code service
// (see cn.smssdk.SMSSDK). init keeps nothing; the privacy-policy grant is answered at once.
package com.mob;

import android.content.Context;

public class MobSDK {

	public static void init(Context context) {
	}

	public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
		callback.onComplete(null);
	}
}
