/*
 * Hands back one string result; there is no separate failure method.
 */
package com.zenvanex.charge.utils;

public interface StringCallback {

	void onResult(String result);
}
