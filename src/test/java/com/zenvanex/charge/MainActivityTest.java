/*
 * Tests MainActivity's customer list built from data already on the backend, switching between
 * parts, the tap that opens ChargeInPutActivity and the "新增客户" dialog. chooseMenuItem is static so
 * other tests can pick MainActivity menu items by title, and openAddPerson uses it to open the
 * add-customer dialog.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.sync.DataCenterSyncClient;

public class MainActivityTest extends AppTestCase {

	private void charge(String userId, String chargeId, String money, String isPay) throws Exception {
		// Each charge goes to person p1; isPay "false" makes it an unpaid debt counted in p1's
		// total.
		post("Charge/SyncDataCenterController?action=syncchargeandchargedetail", new JSONObject().put("userid", userId)
				.put("opertiontype", "insert").put("charge", new JSONObject().put("chargeid", chargeId).put("personid", "p1")
						.put("money", money).put("desc", "烟酒").put("time", "2024-05-01").put("paytime", "").put("ispay", isPay)));
	}

	@Test
	public void listsSyncedCustomersOpensChargeInputAndAddsACustomer() throws Exception {
		// the user's data on the backend, as another phone of his left it
		String userId = signIn("13800000011");
		// Persons are written through the app's own sync client, as another device would leave
		// them.
		new DataCenterSyncClient(app, userId).syncPersons(Arrays.asList(new AreaEntry("p1", "张三", "13900000001", "东街"),
				new AreaEntry("p2", "李四", "", "西街")), "insert");
		charge(userId, "c1", "30.5", "false");
		charge(userId, "c2", "12", "true"); // paid: not a debt

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView persons = (ListView) main.findViewById(R.id.listViewPersons);
		// The customer list loads asynchronously; the adapter is null until it is done.
		waitFor(() -> persons.getAdapter() != null);
		assertEquals(2, persons.getAdapter().getCount());
		// Only the unpaid c1 counts: 30.5 is shown as 30.50, and p2 with no charges shows 0.00.
		assertEquals("张三    欠款30.50元", persons.getAdapter().getItem(0));
		assertEquals("李四    欠款0.00元", persons.getAdapter().getItem(1));

		// the bar shows one part at a time
		assertEquals("0 8 8", parts(main));
		main.findViewById(R.id.radioButtonDebts).performClick();
		assertEquals("8 0 8", parts(main));
		main.findViewById(R.id.radioButtonGoods).performClick();
		assertEquals("8 8 0", parts(main));
		main.findViewById(R.id.radioButtonPersons).performClick();

		persons.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChargeInPutActivity.class.getName(), intent.getComponent().getClassName());
		// A tap from the list opens a new charge: neither an update nor a temporary payment.
		assertEquals(Arrays.asList("p1", "张三", "13900000001", "东街", "false", "false"),
				Arrays.asList(intent.getStringExtra("personid"), intent.getStringExtra("name"), intent.getStringExtra("phone"),
						intent.getStringExtra("address"), intent.getStringExtra("isupdatecharge"), intent.getStringExtra("istemppaycharge")));

		// "新增客户": an empty name is refused, a named customer goes to the backend and the list
		EditText[] fields = openAddPerson(main);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the refusal toast appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("客户姓名不能为空", ShadowToast.getTextOfLatestToast());
		fields = openAddPerson(main);
		fields[0].setText("王五");
		fields[1].setText("13900000003");
		fields[2].setText("南街");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The added customer goes last in the list.
		waitFor(() -> persons.getAdapter().getCount() == 3);
		assertEquals("王五    欠款0.00元", persons.getAdapter().getItem(2));
		JSONObject saved = post("Charge/InitialDataCenterController?action=getuserperson", new JSONObject().put("userid", userId))
				.getJSONArray("persons").getJSONObject(2);
		assertEquals("王五 13900000003 南街", saved.getString("name") + " " + saved.getString("phone") + " " + saved.getString("address"));
	}

	/** The visibility of the customers, my debts and goods parts. */
	private static String parts(MainActivity main) {
		return main.findViewById(R.id.listViewPersons).getVisibility() + " " + main.findViewById(R.id.listViewDebts).getVisibility()
				+ " " + main.findViewById(R.id.goodsContainer).getVisibility();
	}

	/** Picks an item of MainActivity's options menu by its title. */
	static void chooseMenuItem(MainActivity main, String title) {
		RoboMenu menu = new RoboMenu(main);
		// onCreateOptionsMenu fills the RoboMenu, so the item can be found by its exact title and
		// handed to onOptionsItemSelected.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findMenuItem(title));
	}

	private static EditText[] openAddPerson(MainActivity main) {
		chooseMenuItem(main, "新增客户");
		// The dialog's view is a LinearLayout whose first three children are the name, phone and
		// address fields, in that order.
		LinearLayout layout = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		return new EditText[] { (EditText) layout.getChildAt(0), (EditText) layout.getChildAt(1), (EditText) layout.getChildAt(2) };
	}
}
