package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void logsInAndOpensMainActivity() throws Exception {
		assertEquals("u13800000001", signIn("13800000001"));
	}
}
