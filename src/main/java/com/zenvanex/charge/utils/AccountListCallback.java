/*
 * Delivers a list of Address on success, or a bare failure.
 */
package com.zenvanex.charge.utils;

import com.zenvanex.charge.model.Address;

import java.util.List;

public interface AccountListCallback {

	void onSuccess(List<Address> list);

	void onFailure();
}
