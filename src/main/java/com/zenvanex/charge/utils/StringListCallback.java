/*
 * Hands back a list of strings; there is no failure method.
 */
package com.zenvanex.charge.utils;

import java.util.List;

public interface StringListCallback {

	void onSuccess(List<String> list);
}
