/*
 * Shows the contact_information_text string resource on FAQActivity's text screen.
 */
package com.zenvanex.charge;

public class ContactInformationActivity extends FAQActivity {

	@Override
	protected String getContent() {
		return getString(R.string.contact_information_text);
	}
}
