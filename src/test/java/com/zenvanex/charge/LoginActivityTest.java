package com.zenvanex.charge;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void opensWithItsViews() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.editTextLoginPhoneNum));
		assertNotNull(activity.findViewById(R.id.editTextPassword));
		assertNotNull(activity.findViewById(R.id.buttonLogin));
		assertNotNull(activity.findViewById(R.id.checkBox));
	}
}
