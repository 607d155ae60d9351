/*
 * Tests the shop-profile screen opened from MainActivity's menu. Saving is refused with a toast
 * for an empty name and for a name over 12 characters. A backend that answers with an error
 * status, or one that does not answer, must give a failure toast and close the wait dialog. A
 * working backend must finish the screen with result 500 and keep the name in the "charge"
 * preferences. The customer must then see the new name and address through getdebt, and the
 * reopened screen must show what was saved.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenvanex.charge.utils.AppConfig;

/** The shop profile, opened from MainActivity's "账户信息". */
public class SetProfileInfoActivityTest extends AppTestCase {

	@Test
	public void savesTheShopNameAndAddress() throws Exception {
		String userId = signIn("13800000041");
		ChargePayActivityTest.addCustomer(app, userId, "李四", "13900000041");
		MainActivity main = ChargePayActivityTest.mainWithCustomer();
		SetProfileInfoActivity shop = openProfile(main);
		EditText name = (EditText) shop.findViewById(R.id.editTextShopProfileName);
		((EditText) shop.findViewById(R.id.editTextShopProfileAddress)).setText("西街2号");

		// The address is set but the name is still empty.
		shop.findViewById(R.id.buttonSaveShopProfile).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		// 老王家的小卖部 (7) plus 西街二号分店 (6) is 13 characters, one over the limit.
		name.setText("老王家的小卖部西街二号分店");
		shop.findViewById(R.id.buttonSaveShopProfile).performClick();
		assertEquals("名称或地址长度不能超过12个字符", ShadowToast.getTextOfLatestToast());

		name.setText("老王小店");
		// an error status or no answer from the backend is told and the wait ends
		for (String failing : new String[] { erroringBackend(), NO_BACKEND }) {
			// Clearing the toasts keeps the first pass's failure message from satisfying the
			// second pass's wait at once.
			ShadowToast.reset();
			AppConfig.baseUrl = failing;
			shop.findViewById(R.id.buttonSaveShopProfile).performClick();
			waitFor(() -> "账户信息设置失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
			// The progress dialog must be dismissed on failure as well, not only on success.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// The real test backend is restored so that the last save can succeed.
		AppConfig.baseUrl = server.baseUrl();
		shop.findViewById(R.id.buttonSaveShopProfile).performClick();
		waitFor(shop::isFinishing);
		assertEquals(500, shadowOf(shop).getResultCode());
		assertEquals("老王小店", shop.getSharedPreferences("charge", Context.MODE_PRIVATE).getString("profileinfoshopname", ""));
		// the customer sees the shop under this name in "my debts"
		JSONObject debt = post("Charge/DebtCenterController?action=getdebt", new JSONObject().put("phone", "13900000041"))
				.getJSONArray("debts").getJSONObject(0);
		// getdebt looks the customer up by phone across shops, so this reads the shop's saved
		// profile as the customer sees it.
		assertEquals("老王小店 西街2号", debt.getString("name") + " " + debt.getString("address"));

		// opened again, the screen shows what was saved
		shop = openProfile(main);
		assertEquals("老王小店 西街2号", ((EditText) shop.findViewById(R.id.editTextShopProfileName)).getText() + " "
				+ ((EditText) shop.findViewById(R.id.editTextShopProfileAddress)).getText());
	}

	/**
	 * Each call takes the next intent MainActivity started from the menu choice and builds a fresh
	 * screen from it. The second open therefore shows the stored values rather than the edited
	 * fields.
	 */
	private static SetProfileInfoActivity openProfile(MainActivity main) {
		MainActivityTest.chooseMenuItem(main, "账户信息");
		return Robolectric.buildActivity(SetProfileInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
