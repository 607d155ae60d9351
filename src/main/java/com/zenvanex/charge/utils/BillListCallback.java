/*
 * Delivers a list of ChargeOrder on success, or a bare failure.
 */
package com.zenvanex.charge.utils;

import com.zenvanex.charge.model.ChargeOrder;

import java.util.List;

public interface BillListCallback {

	void onSuccess(List<ChargeOrder> list);

	void onFailure();
}
