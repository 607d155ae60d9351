/*
 * Two-way outcome report with no data, shaped like ActionCallback.
 */
package com.zenvanex.charge.utils;

public interface DeleteCallback {

	void onSuccess();

	void onFailure();
}
