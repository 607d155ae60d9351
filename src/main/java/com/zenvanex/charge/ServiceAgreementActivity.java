package com.zenvanex.charge;

import java.io.IOException;

/**
 * Shows the same asset file LoginActivity's agreement dialog shows.
 */
public class ServiceAgreementActivity extends FAQActivity {

	protected String getFileName() {
		return "yhsyxy.txt";
	}

	@Override
	protected String getContent() {
		try {
			return LoginActivity.readStream(getAssets().open(getFileName()));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
