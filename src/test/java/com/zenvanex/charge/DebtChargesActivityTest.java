/*
 * Tests how a customer sees the debts a shop records against them. The test registers the shop on
 * the backend, adds the signed-in customer as the shop's person p1, and posts charges for p1. It
 * then opens DebtChargesActivity with the intent that MainActivity's debts tab starts. It checks
 * the total, confirming a charge, detail access gated by the shop's profileinfoisallow setting,
 * the all-paid share view and an amount that is not a number. shopAllowsDetails switches the
 * session to the shop and then back to the customer, so the openDebts calls after it run as the
 * customer again.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.utils.AppConfig;

public class DebtChargesActivityTest extends AppTestCase {

	/**
	 * The shop's user id has the "u" plus phone form, so signIn("13900000016") in
	 * shopAllowsDetails acts as this same account.
	 */
	private static final String SHOP = "u13900000016";

	/** The shop's charge of money to customer p1, with the given goods lines (name, amount). */
	private void shopCharge(String id, String money, String desc, JSONArray lines) throws Exception {
		// With ispay "false" and an empty paytime, the charge counts as an unpaid debt of p1. Its
		// chargedetail lines become the goods lines handed on to the detail screen.
		post("Charge/SyncDataCenterController?action=syncchargeandchargedetail", new JSONObject().put("userid", SHOP)
				.put("opertiontype", "insert").put("chargedetail", lines).put("charge", new JSONObject().put("chargeid", id)
						.put("personid", "p1").put("money", money).put("desc", desc).put("time", "2026-12-01")
						.put("paytime", "").put("ispay", "false").put("cover", "0")));
	}

	/** Opens my debts from MainActivity's debts tab (the extras its row gives); rows 0 waits for the share view. */
	private DebtChargesActivity openDebts(int rows) throws Exception {
		// MainActivity loads the debts list asynchronously, so the adapter stays null until the
		// load ends.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView debts = (ListView) main.findViewById(R.id.listViewDebts);
		waitFor(() -> debts.getAdapter() != null);
		// Row 0 is the one shop the customer owes in this test.
		debts.performItemClick(null, 0, 0);
		// getNextStartedActivity consumes the intent, so the debts screen is built with exactly
		// the extras MainActivity put in it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		DebtChargesActivity activity = Robolectric.buildActivity(DebtChargesActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listViewChargePayitem);
		View share = activity.findViewById(R.id.textViewChargesShare);
		// When every charge is paid the list is hidden, so counting rows could not tell "loaded"
		// from "empty". The wait looks for the share view in that case.
		waitFor(() -> rows == 0 ? share.getVisibility() == View.VISIBLE : list.getChildCount() == rows);
		return activity;
	}

	/** The shop, on its own phone, toggles "允许客户查看账目明细" in MainActivity's menu; then the customer's phone again. */
	private void shopAllowsDetails(boolean allowed) throws Exception {
		// Clears the "charge" preferences before switching accounts; the same file holds the
		// profileinfoisallow flag read below.
		app.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().clear().commit();
		signIn("13900000016");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The failure paths are tried only on the way to disallowing, while the stored flag is
		// still true.
		if (!allowed) {
			// an error status or no answer from the backend is told, and the setting stays
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// erroringBackend() answers with an error status and NO_BACKEND gives no answer; each
			// one must produce the failure toast.
			for (String failing : new String[] { erroringBackend(), NO_BACKEND }) {
				// Without the reset, the second wait would match the toast left by the first
				// failure.
				ShadowToast.reset();
				AppConfig.baseUrl = failing;
				MainActivityTest.chooseMenuItem(main, "允许客户查看账目明细");
				waitFor(() -> "设置失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
			}
			// Restores the working server before the toggle that must succeed.
			AppConfig.baseUrl = server.baseUrl();
			// Both failed attempts must leave the stored flag as it was (true).
			assertTrue(app.getSharedPreferences("charge", Context.MODE_PRIVATE).getBoolean("profileinfoisallow", false));
		}
		MainActivityTest.chooseMenuItem(main, "允许客户查看账目明细");
		// The default is !allowed, so a missing key cannot end the wait early. For example, with
		// allowed false the default is true, and the wait ends only once false has been stored.
		waitFor(() -> app.getSharedPreferences("charge", Context.MODE_PRIVATE).getBoolean("profileinfoisallow", !allowed) == allowed);
		app.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().clear().commit();
		signIn("13800000016");
	}

	@Test
	public void listsConfirmsAndShowsDetailsOnlyWhereTheShopAllows() throws Exception {
		// The customer's phone matches p1's phone below, which is how the shop's charges become
		// this user's debts.
		signIn("13800000016");
		post("Charge/UserCenterController/login.do?action=register", new JSONObject().put("userid", SHOP)
				.put("nativephonenum", "13900000016").put("password", "123456").put("category", "便利店"));
		post("Charge/UserCenterController/login.do?action=setprofileinfo", new JSONObject().put("userid", SHOP)
				.put("name", "老王小店").put("address", "东街1号"));
		post("Charge/SyncDataCenterController?action=syncperson", new JSONObject().put("userid", SHOP).put("persons",
				new JSONArray().put(new JSONObject().put("personid", "p1").put("name", "李四").put("phone", "13800000016")
						.put("address", "西街"))));
		shopCharge("c1", "12.5", "米和油", new JSONArray()
				.put(new JSONObject().put("detailid", "d1").put("goodsname", "米").put("goodsprice", "2.5").put("goodsamount", 3))
				.put(new JSONObject().put("detailid", "d2").put("goodsname", "油").put("goodsprice", "5").put("goodsamount", 1)));
		shopCharge("c2", "3", "盐", new JSONArray());

		DebtChargesActivity activity = openDebts(2);
		assertEquals("老王小店", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
		// 12.5 + 3 gives 15.50, formatted with two decimals.
		assertEquals("15.50", ((TextView) activity.findViewById(R.id.textViewAllChargeMoney)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.listViewChargePayitem);
		assertEquals("米和油", ((TextView) list.getChildAt(0).findViewById(R.id.textViewDescrition)).getText().toString());

		// confirm the first charge: the shop's record is confirmed and the row shows it
		View confirm = list.getChildAt(0).findViewById(R.id.buttonconfirm);
		confirm.performClick();
		waitFor(() -> confirm.getVisibility() == View.GONE);
		// The backend lists c1 first, so index 0 is the charge just confirmed.
		JSONArray charges = post("Charge/DebtCenterController?action=getdebtcharges",
				new JSONObject().put("userid", SHOP).put("personid", "p1")).getJSONArray("charges");
		assertEquals("true", charges.getJSONObject(0).getString("isconfirm"));
		assertEquals("false", charges.getJSONObject(1).getString("isconfirm"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.textViewisconfirm).getVisibility());

		// the shop allows details: its two goods lines open in DebtChargeDetailActivity
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ArrayList<ListItem> lines = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("chargeDetailes");
		assertEquals(2, lines.size());
		assertEquals("米", lines.get(0).getName());
		// getLevel carries the goods amount (3).
		assertEquals(Integer.valueOf(3), lines.get(0).getLevel());

		// a charge without goods lines says so
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> "本条账目没有详细记录清单".equals(ShadowToast.getTextOfLatestToast()));

		// once the shop unticks its details in its menu, a tap is refused; ticked again, they open
		shopAllowsDetails(false);
		DebtChargesActivity refused = openDebts(2);
		ListView refusedList = (ListView) refused.findViewById(R.id.listViewChargePayitem);
		refusedList.performItemClick(refusedList.getChildAt(0), 0, 0);
		// Checked without waiting: the refusal toast is already shown when the click returns, and
		// no activity is started.
		assertEquals("老王小店 目前还没有开放查询详细账目清单功能", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(refused).getNextStartedActivity());
		shopAllowsDetails(true);
		DebtChargesActivity allowed = openDebts(2);
		ListView allowedList = (ListView) allowed.findViewById(R.id.listViewChargePayitem);
		allowedList.performItemClick(allowedList.getChildAt(0), 0, 0);
		waitFor(() -> shadowOf(allowed).peekNextStartedActivity() != null);

		// all paid: the list gives way to the share invitation
		post("Charge/SyncDataCenterController?action=synccharges", new JSONObject().put("userid", SHOP)
				.put("opertiontype", "chargepay").put("charges", new JSONArray()
						.put(new JSONObject().put("chargeid", "c1").put("ispay", "true").put("paytime", "2026-12-02"))
						.put(new JSONObject().put("chargeid", "c2").put("ispay", "true").put("paytime", "2026-12-02"))));
		assertEquals(View.GONE, openDebts(0).findViewById(R.id.listViewChargePayitem).getVisibility());

		// an amount that is no number is shown as it came
		shopCharge("c3", "", "茶", new JSONArray());
		// c3 is the only unpaid charge, so one row is expected.
		ListView left = (ListView) openDebts(1).findViewById(R.id.listViewChargePayitem);
		// The empty amount is shown as is, not formatted.
		assertEquals("", ((TextView) left.getChildAt(0).findViewById(R.id.textViewMoney)).getText().toString());
	}
}
