/*
 * Shows the asset named by ChargeUtils.getAgreementFileName through ServiceAgreementActivity's
 * reading.
 */
package com.zenvanex.charge;

import com.zenvanex.charge.utils.ChargeUtils;

public class PrivacyPolicyActivity extends ServiceAgreementActivity {

	@Override
	protected String getFileName() {
		return ChargeUtils.getAgreementFileName();
	}
}
