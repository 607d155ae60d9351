// Stands in for Tencent Bugly (crash reporting), a service that can't be had here: init does nothing.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

	public static void init(Context context, String appId, boolean isDebug) {
	}
}
