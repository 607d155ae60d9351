/*
 * The same two methods as ResultCallback, as a separate type.
 */
package com.zenvanex.charge.utils;

public interface ResultCallback2 {

	void onSuccess();

	void onFailure();
}
