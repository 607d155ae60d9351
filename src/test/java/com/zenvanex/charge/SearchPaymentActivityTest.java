/*
 * Tests the paid-charges screen. A customer gets two charges, one with two goods lines, and both
 * are marked paid through ChargeService before SearchPaymentActivity opens from the intent that
 * ChargePayActivityTest.longPress returns. The screen must list both with their total, and it must
 * open DebtChargeDetailActivity only for the charge that has goods. Reverting a charge must take
 * it off the list and make it unpaid again, both at the backend and in the main screen's totals.
 */
package com.zenvanex.charge;

import static com.zenvanex.charge.ChargePayActivityTest.line;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.utils.ActionCallback;

/** A customer's paid charges, opened from MainActivity's long press ("已结账目"). */
public class SearchPaymentActivityTest extends AppTestCase {

	/**
	 * Reads a row's TextView as a String so that several fields can be joined and checked in one
	 * assertion.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsPaidChargesShowsDetailsAndReverts() throws Exception {
		String userId = signIn("13800000051");
		AreaEntry person = ChargePayActivityTest.addCustomer(app, userId, "王五", "13900000051");
		// The goods lines come to 3 × 2 + 6.5 × 1 = 12.5, the charge's money. The second charge,
		// 8, has no lines, which the detail button reports later.
		String withGoods = ChargePayActivityTest.addCharge(app, person.getCode(), "2021-05-01", "12.5", "米面",
				line("大米", "3", 2), line("面粉", "6.5", 1));
		String plain = ChargePayActivityTest.addCharge(app, person.getCode(), "2021-05-02", "8", "烟");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ChargePayActivityTest.listed(main.get());
		// The callback may arrive on another thread. The AtomicBoolean is a final holder that
		// waitFor's lambda can poll until the marking is done.
		final AtomicBoolean settled = new AtomicBoolean();
		new ChargeService(app).markChargesPaid(Arrays.asList(new ChargeOrder(withGoods, person.getCode(), "12.5", "米面",
				"2021-05-01"), new ChargeOrder(plain, person.getCode(), "8", "烟", "2021-05-02")), new ActionCallback() {
			public void onSuccess() {
				settled.set(true);
			}

			public void onFailure() {
			}
		});
		// Both charges must be paid before the screen opens, or it would load an empty or partial
		// list.
		waitFor(settled::get);

		SearchPaymentActivity paid = Robolectric.buildActivity(SearchPaymentActivity.class,
				ChargePayActivityTest.longPress(main.get(), 1)).setup().get();
		ListView list = (ListView) paid.findViewById(R.id.listViewChargePayitem);
		// The list is filled asynchronously, so the test waits until the adapter exists and holds
		// both paid charges.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// 12.5 + 8 = 20.5, shown with two decimals.
		assertEquals("20.50", ((TextView) paid.findViewById(R.id.textViewAllChargeMoney)).getText().toString());
		// Robolectric lays out no rows by itself. populateItems creates the child views that
		// getChildAt reads below.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// Row 0 is the 2021-05-01 charge. Its checkout date is today because both charges were
		// marked paid earlier in this test.
		assertEquals("2021-05-01 12.50 米面 " + ChargePayActivityTest.TODAY, text(row, R.id.textViewDateTime) + " "
				+ text(row, R.id.textViewMoney) + " " + text(row, R.id.textViewDescrition) + " "
				+ text(row, R.id.textViewCheckOutDateTime));

		row.findViewById(R.id.btn_charge_detail).performClick();
		// The detail screen may start only after an asynchronous lookup, so the test waits for the
		// started intent before taking it.
		waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
		Intent detail = shadowOf(paid).getNextStartedActivity();
		assertEquals(DebtChargeDetailActivity.class.getName(), detail.getComponent().getClassName());
		ListView goods = (ListView) Robolectric.buildActivity(DebtChargeDetailActivity.class, detail).setup().get()
				.findViewById(R.id.listViewChargeGoodsDetail);
		shadowOf(goods).populateItems();
		// One row for each goods line of the 12.5 charge. Row 1 is 面粉 at 6.5 × 1.
		assertEquals(2, goods.getChildCount());
		assertEquals("面粉 6.50", text(goods.getChildAt(1), R.id.textViewGoodsName) + " "
				+ text(goods.getChildAt(1), R.id.textViewGoodsPriceResult));
		// the other charge has no goods lines
		list.getChildAt(1).findViewById(R.id.btn_charge_detail).performClick();
		waitFor(() -> "本条账目没有详细记录清单".equals(ShadowToast.getTextOfLatestToast()));

		// The revert asks first. confirm answers the dialog, and the list then drops to the one
		// charge still paid.
		row.findViewById(R.id.btn_revert_charge).performClick();
		ChargePayActivityTest.confirm();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The backend lists the reverted charge among the customer's debts again. The 8 charge
		// stays paid, so only one comes back.
		JSONArray unpaid = post("Charge/DebtCenterController?action=getdebtcharges", new JSONObject().put("userid", userId)
				.put("personid", person.getCode())).getJSONArray("charges");
		assertEquals(1, unpaid.length());
		assertEquals(withGoods, unpaid.getJSONObject(0).getString("id"));
		// The main screen's 2021 totals now show the reverted 12.50 as the customer's debt.
		assertEquals("王五    欠款12.50元, 2021-05-01 12.5", ChargePayActivityTest.totals(main, R.id.action_2021));
	}
}
