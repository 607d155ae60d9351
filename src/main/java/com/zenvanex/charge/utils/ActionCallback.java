/*
 * Two-way outcome report with no data; GoodsService and PersonService deliver through it.
 */
package com.zenvanex.charge.utils;

public interface ActionCallback {

	void onSuccess();

	void onFailure();
}
