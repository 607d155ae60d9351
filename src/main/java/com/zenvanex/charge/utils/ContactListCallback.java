/*
 * Delivers a list of Contact on success, or a bare failure.
 */
package com.zenvanex.charge.utils;

import com.zenvanex.charge.model.Contact;

import java.util.List;

public interface ContactListCallback {

	void onSuccess(List<Contact> list);

	void onFailure();
}
