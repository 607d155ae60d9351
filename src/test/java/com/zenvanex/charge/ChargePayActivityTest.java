/*
 * Robolectric tests that drive the customer account screen, ChargePayActivity, against the test
 * backend. They cover its list and totals, the goods details, settling, the per-row context
 * actions, sorting, Bluetooth printing, sharing and the SMS reminder. Static helpers seed a
 * signed-in shop through the app's own DataCenterSyncClient and ChargeService, reach the screen
 * the way a user does (MainActivity's long press or ChargeInPutActivity's search icon), and wait
 * with waitFor until the list has loaded. Each dialog click goes through confirm(), which idles
 * the main looper so the click's handler has run before the next assertion.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.telephony.ISms;
import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeUtils;

/** A customer's account, printing, sharing and the SMS reminder. */
public class ChargePayActivityTest extends AppTestCase {

	/**
	 * Formatted once when the class loads, in the same yyyy-MM-dd form the rows, the printout and
	 * the edit intent show, so today's charge can be matched by text.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * Set by createAccount or directly at the start of a test; charges() reads userId and person
	 * to query the backend for this customer.
	 */
	private String userId;
	private AreaEntry person;
	/**
	 * Ids of createAccount's two charges, used to check which charge the backend reports after a
	 * context action.
	 */
	private String oldCharge;
	private String newCharge;

	/** A customer at the backend, as MainActivity's "新增客户" sends him. */
	static AreaEntry addCustomer(ChargeApplication app, String userId, String name, String phone) {
		// Each call gets a fresh id, so repeated runs never clash; the address is fixed.
		AreaEntry person = new AreaEntry(ChargeUtils.generateId(), name, phone, "东街1号");
		// Fails the test at once if the insert does not reach the backend, rather than later on an
		// empty list.
		assertTrue(new DataCenterSyncClient(app, userId).syncPersons(Collections.singletonList(person), "insert"));
		return person;
	}

	/**
	 * The amount is stored through setLevel and the price stays text; for example line("大米", "3",
	 * 2) prints as "大米:2*3=6.00".
	 */
	static ListItem line(String name, String price, int amount) {
		ListItem item = new ListItem();
		item.setGoodsId(ChargeUtils.generateId());
		item.setName(name);
		item.setPrice(price);
		item.setLevel(amount);
		return item;
	}

	/** A charge with its goods lines, recorded as ChargeInPutActivity records it; returns its id. */
	static String addCharge(ChargeApplication app, String personId, String date, String money, String desc,
			ListItem... lines) throws Exception {
		ChargeOrder charge = new ChargeOrder(ChargeUtils.generateId(), personId, money, desc, date);
		// Recorded unpaid, so the charge counts in the totals and can be settled or copied.
		charge.setIsPay("false");
		final AtomicBoolean saved = new AtomicBoolean();
		// The service gets a resizable ArrayList rather than the fixed-size view that
		// Arrays.asList returns.
		new ChargeService(app).addChargeWithDetails(charge, new ArrayList<>(Arrays.asList(lines)), new ActionCallback() {
			public void onSuccess() {
				saved.set(true);
			}

			// A failure leaves saved false, so the wait below never sees success.
			public void onFailure() {
			}
		});
		// Returns only after onSuccess has run, so callers can rely on the charge being stored.
		waitFor(saved::get);
		return charge.getId();
	}

	/** MainActivity once its first sync has listed the only customer. */
	static MainActivity mainWithCustomer() throws Exception {
		// setup() runs create, start and resume; listed() then waits for the asynchronous first
		// sync.
		return listed(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	static MainActivity listed(MainActivity main) throws Exception {
		ListView persons = (ListView) main.findViewById(R.id.listViewPersons);
		// The adapter is null until the sync has filled it; a count of 1 fits because each test
		// adds exactly one customer.
		waitFor(() -> persons.getAdapter() != null && persons.getAdapter().getCount() == 1);
		return main;
	}

	/** Long press the customer on MainActivity and pick an entry of its dialog; returns the started Intent. */
	static Intent longPressCustomer(int which) throws Exception {
		return longPress(mainWithCustomer(), which);
	}

	static Intent longPress(MainActivity main, int which) {
		ListView persons = (ListView) main.findViewById(R.id.listViewPersons);
		// Calls the listener directly for position 0, the only row, with no view; this opens the
		// customer's option dialog.
		persons.getOnItemLongClickListener().onItemLongClick(persons, null, 0, 0);
		// which indexes the dialog's entries; the tests pass 0 to open ChargePayActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// getNextStartedActivity consumes the intent, so later peeks in the same test see only
		// newer starts.
		return shadowOf(main).getNextStartedActivity();
	}

	/** The shop with one customer who owes an older charge (no goods) and one of today with two goods lines. */
	private void createAccount() throws Exception {
		userId = signIn("13800000031");
		person = addCustomer(app, userId, "张三", "13900000031");
		// The 2020 charge has no goods lines, which is what the no-details toast and the plain
		// print rely on.
		oldCharge = addCharge(app, person.getCode(), "2020-03-05", "8", "烟");
		// The lines add up to the money: 2*3 + 1*6.5 = 12.5.
		newCharge = addCharge(app, person.getCode(), TODAY, "12.5", "米面", line("大米", "3", 2), line("面粉", "6.5", 1));
	}

	private ChargePayActivity open(Intent intent) throws Exception {
		// Waiting for two rows fits only createAccount's account; tests with other data build the
		// activity themselves.
		ChargePayActivity pay = Robolectric.buildActivity(ChargePayActivity.class, intent).setup().get();
		waitFor(() -> rows(pay) == 2);
		return pay;
	}

	private static ListView list(ChargePayActivity pay) {
		return (ListView) pay.findViewById(R.id.listViewChargePayitem);
	}

	private static int rows(ChargePayActivity pay) {
		// Gives -1 while no adapter is set, so a wait for 0 rows cannot pass before the list has
		// loaded.
		return list(pay).getAdapter() == null ? -1 : list(pay).getAdapter().getCount();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String texts(ChargePayActivity pay, int... ids) {
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			// Joins with single spaces, for example name and phone give "张三 13900000031".
			texts.append(texts.length() > 0 ? " " : "").append(((TextView) pay.findViewById(id)).getText());
		}
		return texts.toString();
	}

	/** The shown row's texts: date, money, note. */
	private static String row(ChargePayActivity pay, int position) {
		// populateItems lays out the adapter's current rows, so getChildAt returns a view even
		// after a sort or a reload.
		shadowOf(list(pay)).populateItems();
		View row = list(pay).getChildAt(position);
		return text(row, R.id.textViewDateTime) + " " + text(row, R.id.textViewMoney) + " " + text(row, R.id.textViewDescrition);
	}

	/** A context menu item of the shown row, as a long press on it hands it over. */
	private static MenuItem rowMenu(ChargePayActivity pay, int id, int position) {
		shadowOf(list(pay)).populateItems();
		// Position and id both carry the row index; onContextItemSelected reads this info to find
		// which charge was pressed.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list(pay).getChildAt(position), position, position);
		// The override hands the activity the row info that a real long press would attach to the
		// menu item.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** Taps the latest dialog's positive button; the dialog hands the click on through the main looper. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONArray charges(String action) throws Exception {
		// The action picks the backend query, such as paid ("getpersonpaymentcharges") or unpaid
		// ("getdebtcharges") charges of this customer.
		return post("Charge/SyncDataCenterController?action=" + action, new JSONObject().put("userid", userId)
				.put("personid", person.getCode())).getJSONArray("charges");
	}

	@Test
	public void accountShowsTotalsDetailsAndSettlesAll() throws Exception {
		createAccount();
		// Entry 0 of the customer's dialog opens the account screen.
		ChargePayActivity pay = open(longPressCustomer(0));
		assertEquals("张三 13900000031", texts(pay, R.id.textViewName, R.id.textViewPhone));
		assertEquals("2020-03-05 8.00 烟", row(pay, 0));
		assertEquals(TODAY + " 12.50 米面", row(pay, 1));
		// All: 8 + 12.5 = 20.50 over 2 charges; year and month hold only today's 12.50, since the
		// other charge is dated 2020.
		assertEquals("20.50 2笔 12.50 1笔 12.50 1笔", texts(pay, R.id.textViewAllChargeMoney, R.id.textViewAllChargeCount,
				R.id.textViewYearChargeMoney, R.id.textViewYearChargeCount, R.id.textViewMonthChargeMoney,
				R.id.textViewMonthChargeCount));

		// a charge without goods lines has no details
		shadowOf(list(pay)).performItemClick(0);
		assertEquals("本条账目没有详细记录清单", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pay).peekNextStartedActivity());

		shadowOf(list(pay)).performItemClick(1);
		// The detail intent is started only after the lines are looked up, so it is polled for.
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent detail = shadowOf(pay).getNextStartedActivity();
		assertEquals(ChargeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(newCharge, detail.getStringExtra("chargeid"));
		ChargeDetailActivity details = Robolectric.buildActivity(ChargeDetailActivity.class, detail).setup().get();
		ListView goods = (ListView) details.findViewById(R.id.listViewChargeGoodsDetail);
		shadowOf(goods).populateItems();
		assertEquals(2, goods.getChildCount());
		// 2 × 3 gives the first goods line's 合计:6.00.
		assertEquals("大米 合计:6.00", text(goods.getChildAt(0), R.id.textViewGoodsName) + " "
				+ text(goods.getChildAt(0), R.id.textViewGoodsPriceResult));

		// Settle-all asks for confirmation first; confirm() taps it and the list then empties.
		pay.findViewById(R.id.buttonSubmitPayCharge).performClick();
		confirm();
		waitFor(() -> rows(pay) == 0);
		assertEquals("0.00 0笔", texts(pay, R.id.textViewAllChargeMoney, R.id.textViewAllChargeCount));
		// The backend now reports both charges as paid for this customer.
		assertEquals(2, charges("getpersonpaymentcharges").length());
		assertTrue(ShadowToast.showedToast("账目全部结算成功"));

		// nothing left to settle
		pay.findViewById(R.id.buttonSubmitPayCharge).performClick();
		assertEquals("该用户没有账目信息,无法结账！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCustomerWithoutPhoneOrChargesGetsNoSmsNorPrint() throws Exception {
		userId = signIn("13800000032");
		// An empty phone hides the phone text and blocks the SMS reminder.
		person = addCustomer(app, userId, "赵六", "");
		ChargePayActivity pay = Robolectric.buildActivity(ChargePayActivity.class, longPressCustomer(0)).setup().get();
		waitFor(() -> rows(pay) == 0);
		assertEquals("0.00 0笔", texts(pay, R.id.textViewAllChargeMoney, R.id.textViewAllChargeCount));
		assertEquals(View.GONE, pay.findViewById(R.id.textViewPhone).getVisibility());
		pay.findViewById(R.id.imageViewMsg).performClick();
		assertEquals("该用户没有录入手机号，暂不能发消息", ShadowToast.getTextOfLatestToast());
		// A saved printer address lets the detail print get past the no-printer check and reach
		// the no-charges one; commit() writes it at once.
		pay.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().putString("BlueToothDeviceAddress", "00:11:22:33:44:55").commit();
		pay.findViewById(R.id.buttonBluetoothDetailPrinter).performClick();
		assertEquals("该用户没有账目信息,无法打印！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortsByDateFromTheChargeScreen() throws Exception {
		createAccount();
		MainActivity main = mainWithCustomer();
		((ListView) main.findViewById(R.id.listViewPersons)).performItemClick(null, 0, 0);
		ChargeInPutActivity input = Robolectric.buildActivity(ChargeInPutActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The search icon opens the same account screen, which open() waits on for two rows.
		input.findViewById(R.id.imageViewSearch).performClick();
		ChargePayActivity pay = open(shadowOf(input).getNextStartedActivity());
		// newest first until the sort icon turns the order
		assertEquals(TODAY + " 12.50 米面", row(pay, 0));
		// Each click flips the order; ascending is kept as "up" under chargeListSortType in the
		// "charge" preferences.
		pay.findViewById(R.id.buttonSort).performClick();
		assertEquals("2020-03-05 8.00 烟", row(pay, 0));
		assertEquals("up", pay.getSharedPreferences("charge", Context.MODE_PRIVATE).getString("chargeListSortType", ""));
		pay.findViewById(R.id.buttonSort).performClick();
		assertEquals(TODAY + " 12.50 米面", row(pay, 0));
	}

	/** MainActivity's row for the customer as it comes back to the front, then the year's days and sums on 按日期统计. */
	static String totals(ActivityController<MainActivity> main, int yearAction) throws Exception {
		// pause() then resume() makes MainActivity refresh the row it shows for the customer, such
		// as "张三    欠款28.50元".
		main.pause().resume();
		String shown = ((ListView) main.get().findViewById(R.id.listViewPersons)).getAdapter().getItem(0).toString();
		// A fresh StatisticsByDateActivity each call, so it loads the current data.
		StatisticsByDateActivity byDate = Robolectric.buildActivity(StatisticsByDateActivity.class).setup().get();
		ListView days = (ListView) byDate.findViewById(R.id.listViewDateCharge);
		waitFor(() -> days.getAdapter() != null);
		// The year menu item reloads the list; each day adds ", date money", for example ",
		// 2021-06-09 8.00".
		byDate.onOptionsItemSelected(new RoboMenuItem(yearAction));
		for (ChargeOrder day : ((StatisticsByDateActivity.ChargeAdapter) days.getAdapter()).getCharges()) {
			shown += ", " + day.getDate() + " " + day.getMoney();
		}
		return shown;
	}

	@Test
	public void settlesDeletesCopiesAndEditsOneCharge() throws Exception {
		createAccount();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ChargePayActivity pay = open(longPress(listed(main.get()), 0));

		// Menu.FIRST + 3 copies the pressed charge, row 0 (the 2020 charge), under a date picked
		// in a DatePickerDialog.
		pay.onContextItemSelected(rowMenu(pay, Menu.FIRST + 3, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Months are zero-based here, so (2021, 5, 9) gives 2021-06-09.
		picker.updateDate(2021, 5, 9);
		// The first confirm accepts the date and the second confirms the copy.
		confirm();
		confirm();
		waitFor(() -> rows(pay) == 3);
		assertEquals("2021-06-09 8.00 烟", row(pay, 2));
		// 20.50 plus the copied 8.00 gives 28.50 owed; 2021 shows the copy's day.
		assertEquals("张三    欠款28.50元, 2021-06-09 8.00", totals(main, R.id.action_2021));

		// Menu.FIRST settles row 0, the original 2020 charge.
		pay.onContextItemSelected(rowMenu(pay, Menu.FIRST, 0));
		confirm();
		waitFor(() -> rows(pay) == 2);
		assertEquals(oldCharge, charges("getpersonpaymentcharges").getJSONObject(0).getString("id"));
		// Locally only the two unpaid charges remain: today's and the copy.
		assertEquals(2, new ChargeService(app).getChargesByPerson(person.getCode()).size());
		// 2020 now lists no day, since its only charge is settled; 12.50 + 8.00 = 20.50 is still
		// owed.
		assertEquals("张三    欠款20.50元", totals(main, R.id.action_2020));

		// the copy was a slip: delete it
		pay.onContextItemSelected(rowMenu(pay, Menu.FIRST + 2, 1));
		confirm();
		waitFor(() -> rows(pay) == 1);
		JSONArray unpaid = charges("getdebtcharges");
		assertEquals(1, unpaid.length());
		assertEquals(newCharge, unpaid.getJSONObject(0).getString("id"));
		// Only today's 12.50 is left unpaid, and 2021 shows no day.
		assertEquals("张三    欠款12.50元", totals(main, R.id.action_2021));

		// Menu.FIRST + 1 edits the charge: after the confirmation it starts ChargeInPutActivity
		// with the charge's fields as extras and closes this screen.
		pay.onContextItemSelected(rowMenu(pay, Menu.FIRST + 1, 0));
		confirm();
		Intent edit = shadowOf(pay).getNextStartedActivity();
		assertEquals(ChargeInPutActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("true " + newCharge + " 12.50 米面 " + TODAY + " 张三 13900000031",
				edit.getStringExtra("isupdatecharge") + " " + edit.getStringExtra("chargeid") + " " + edit.getStringExtra("money")
						+ " " + edit.getStringExtra("desc") + " " + edit.getStringExtra("date") + " "
						+ edit.getStringExtra("name") + " " + edit.getStringExtra("phone"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void refusesToCopyAChargeWithoutAmountAndBacksOutOfSettleAll() throws Exception {
		userId = signIn("13800000033");
		person = addCustomer(app, userId, "李四", "13900000033");
		// An empty money text makes the copy below fail and show 查询账目失败.
		addCharge(app, person.getCode(), "2020-03-05", "", "烟");
		ChargePayActivity pay = Robolectric.buildActivity(ChargePayActivity.class, longPressCustomer(0)).setup().get();
		waitFor(() -> rows(pay) == 1);
		pay.onContextItemSelected(rowMenu(pay, Menu.FIRST + 3, 0));
		confirm();
		confirm();
		waitFor(() -> "查询账目失败".equals(ShadowToast.getTextOfLatestToast()));

		// the back key on the settle-all confirmation closes its wait dialog too
		pay.findViewById(R.id.buttonSubmitPayCharge).performClick();
		// cancel() acts like the back key on the confirmation dialog; the loop then checks that no
		// ProgressDialog is still showing.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	/** What the printer socket received, as the printer reads it (GBK). */
	private static String printed(InputStream sink) throws Exception {
		// Polls until the app has written bytes to the socket; checked exceptions from available()
		// are rethrown unchecked so the lambda can return a boolean.
		waitFor(() -> {
			try {
				return sink.available() > 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Reads exactly what is there and decodes it as GBK, the encoding the printer expects.
		return new String(sink.readNBytes(sink.available()), "GBK");
	}

	private static InputStream printerSink() throws Exception {
		// Made for the same address that the app uses, so the returned sink shows what the app's
		// print writes; the UUID plays no part in the check.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return shadowOf(socket).getOutputStreamSink();
	}

	@Test
	public void printsTheAccountOnTheSavedPrinter() throws Exception {
		createAccount();
		ChargePayActivity pay = open(longPressCustomer(0));
		pay.findViewById(R.id.buttonBluetoothPrinter).performClick();
		// No printer has been chosen yet, so printing is refused with a toast.
		assertEquals("您目前还没连接蓝牙打印机,暂时无法打印！", ShadowToast.getTextOfLatestToast());

		// the printer is picked among the paired devices from MainActivity's menu
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		MainActivityTest.chooseMenuItem(mainWithCustomer(), "连接蓝牙打印机");
		// Item 0 is the only bonded device, which becomes the saved printer.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Header with the 20.50 total, then one line per charge, oldest first, padded into
		// columns.
		String head = "客户：张三 总金额：20.50元\n日期        金额    备注\n2020-03-05  8.00    烟\n" + TODAY + "  12.50   米面\n";
		InputStream sink = printerSink();
		pay.findViewById(R.id.buttonBluetoothPrinter).performClick();
		confirm();
		assertEquals(head, printed(sink));

		// each print connects a new socket
		ShadowBluetoothDevice.reset();
		sink = printerSink();
		pay.findViewById(R.id.buttonBluetoothDetailPrinter).performClick();
		confirm();
		// The detail print adds each goods line as name:amount*price=total under the charge it
		// belongs to, for example 1*6.5=6.50.
		assertEquals(head + "|大米:2*3=6.00\n|面粉:1*6.5=6.50\n", printed(sink));
	}

	@Test
	public void sharesTheAccountLinkTheScreenshotAndTheApp() throws Exception {
		createAccount();
		ChargePayActivity pay = open(longPressCustomer(0));
		pay.findViewById(R.id.buttonShareCharges).performClick();
		Intent chooser = shadowOf(pay).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text is the backend's share link for this shop and customer.
		assertEquals(server.baseUrl() + "share?userid=" + userId + "&personid=" + person.getCode(),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// no WeChat on this phone: the SDK refuses, nothing opens
		pay.findViewById(R.id.buttonShareChargesToWX).performClick();
		// Robolectric has no WeChat app, so the share is refused and nothing is started.
		assertFalse(app.wxApi.isWXAppInstalled());
		assertNull(shadowOf(pay).peekNextStartedActivity());

		// The settings menu item shares the app itself: a slogan plus the share link.
		assertTrue(pay.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
		chooser = shadowOf(pay).getNextStartedActivity();
		assertEquals("赊账记在手机上，随时查账，一键提醒。 " + server.baseUrl() + "share",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		JSONObject points = new JSONObject().put("userid", userId);
		// Recording the share's VIP point happens in the background, so the backend is polled
		// until one record exists.
		waitFor(() -> {
			try {
				return post("Charge/DebtCenterController?action=getvippointrecords", points).getJSONArray("points").length() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void sendsTheSmsReminderOnceTheShopNameIsSet() throws Exception {
		createAccount();
		ChargePayActivity pay = open(longPressCustomer(0));
		pay.findViewById(R.id.imageViewMsg).performClick();
		// With no shop name set, confirming leads to SetProfileInfoActivity instead of sending.
		confirm();
		Intent profile = shadowOf(pay).getNextStartedActivity();
		assertEquals(SetProfileInfoActivity.class.getName(), profile.getComponent().getClassName());
		SetProfileInfoActivity shop = Robolectric.buildActivity(SetProfileInfoActivity.class, profile).setup().get();
		((EditText) shop.findViewById(R.id.editTextShopProfileName)).setText("老王小店");
		((EditText) shop.findViewById(R.id.editTextShopProfileAddress)).setText("西街2号");
		shop.findViewById(R.id.buttonSaveShopProfile).performClick();
		waitFor(shop::isFinishing);
		// Saving the profile sends nothing by itself.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// the phone's SMS service, which Robolectric lacks: divideMessage asks it for the SIM to send from
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class,
				new Object() {
					// Only the two methods divideMessage and the binder registration call are
					// given; the delegating proxy routes them to this object.
					public int getPreferredSmsSubscription() {
						return 1;
					}

					public IBinder asBinder() {
						return new Binder();
					}
				}));
		pay.findViewById(R.id.imageViewMsg).performClick();
		confirm();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// The customer's number gets the +86 prefix.
		assertEquals("+8613900000031", sms.getDestinationAddress());
		// The message names the shop just saved and the 20.50 owed; the parts are joined because
		// the text is sent as a multipart SMS.
		assertEquals("温馨提示:您在“老王小店”有赊账款20.50元，查看详情请到应用商店搜'赊账记账'并安装", String.join("", sms.getParts()));
		assertEquals("短信已发送", ShadowToast.getTextOfLatestToast());
	}
}
