/*
 * Two-way outcome report with no data, shaped like ActionCallback.
 */
package com.zenvanex.charge.utils;

public interface ResultCallback {

	void onSuccess();

	void onFailure();
}
