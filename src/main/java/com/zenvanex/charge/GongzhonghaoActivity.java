/*
 * Shows the gongzhonghao_text string resource on FAQActivity's text screen.
 */
package com.zenvanex.charge;

public class GongzhonghaoActivity extends FAQActivity {

	@Override
	protected String getContent() {
		return getString(R.string.gongzhonghao_text);
	}
}
