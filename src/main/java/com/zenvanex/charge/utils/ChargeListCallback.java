/*
 * Delivers a list of ListItem on success, or a bare failure.
 */
package com.zenvanex.charge.utils;

import com.zenvanex.charge.model.ListItem;

import java.util.List;

public interface ChargeListCallback {

	void onSuccess(List<ListItem> list);

	void onFailure();
}
