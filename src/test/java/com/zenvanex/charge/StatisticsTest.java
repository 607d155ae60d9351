/*
 * Tests the statistics screens: by date, by month with column and line charts, and by address with
 * a pie chart and a list. Each test signs in its own phone number, and its customers are
 * registered at the backend and locally through addPerson. Its unpaid charges are saved through
 * ChargeService by addCharge. Both helpers read the user field, so they work only after signIn has
 * set it. AppConfig.enableSync is set before each screen. The tests wait for it to fall back to
 * false after a sync, or they clear it so the month chart reads local charges at once.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.SelectedValue.SelectedValueType;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.ClearDataService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.AppConfig;

public class StatisticsTest extends AppTestCase {

	/**
	 * Charges dated in this year appear in the screens' default views. The 2025 charges show only
	 * after the action_2025 menu item.
	 */
	private final String year = String.valueOf(LocalDate.now().getYear());
	private String user;

	/** A customer as MainActivity adds one: at the backend, then locally. Returns its id. */
	private String addPerson(String name, String address) {
		// The id is "id" plus the name, so names must differ within a test. The phone is left
		// empty.
		AreaEntry person = new AreaEntry("id" + name, name, "", address);
		new DataCenterSyncClient(app, user).syncPersons(Collections.singletonList(person), "insert");
		new PersonService(app).savePerson(person);
		return person.getCode();
	}

	/** An unpaid charge as ChargeInPutActivity records it. */
	private void addCharge(String personId, String money, String desc, String date) throws Exception {
		// The id is description plus date, for example "米" + year + "-03-05", which is unique as
		// long as a test never repeats a description and date pair.
		ChargeOrder order = new ChargeOrder(desc + date, personId, money, desc, date);
		order.setIsPay("false");
		order.setCover("0");
		// A one-element array is a mutable holder that the anonymous callback can set and
		// waitFor's lambda can read.
		final boolean[] saved = { false };
		new ChargeService(app).addChargeWithDetails(order, new ArrayList<>(), new ActionCallback() {
			public void onSuccess() {
				saved[0] = true;
			}

			public void onFailure() {
			}
		});
		waitFor(() -> saved[0]);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void byDateListsTheYearsDaysAndOpensADaysCharges() throws Exception {
		user = signIn("13800000019");
		String zhang = addPerson("张三", "东街"), li = addPerson("李四", "西街");
		addCharge(zhang, "10", "米", year + "-03-05");
		addCharge(li, "5.5", "油", year + "-03-05");
		addCharge(zhang, "7", "盐", year + "-01-20");
		addCharge(li, "4", "茶", "2025-06-01");
		AppConfig.enableSync = true; // as ChargeInPutActivity leaves it after recording
		StatisticsByDateActivity activity = Robolectric.buildActivity(StatisticsByDateActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listViewDateCharge);
		// This year has two days: 01-20 with 7, and 03-05 with 10 + 5.5 = 15.50. The 2025 charge
		// is not counted. The rows run in ascending date order.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(year + "-01-20", text(list.getChildAt(0), R.id.textViewDate));
		assertEquals("7.00", text(list.getChildAt(0), R.id.textViewMoney));
		assertEquals("15.50", text(list.getChildAt(1), R.id.textViewMoney));

		// Clicking a day opens SelectChargeByDateActivity with the date in the "dafaultDate"
		// extra, spelled as the code reads it.
		list.getChildAt(1).findViewById(R.id.viewcontenter).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(year + "-03-05", intent.getStringExtra("dafaultDate"));
		ListView day = (ListView) Robolectric.buildActivity(SelectChargeByDateActivity.class, intent).setup().get()
				.findViewById(R.id.listViewCharges);
		// That day's two charges are shown as name, money with two decimals, and description, in
		// the order they were added.
		assertEquals(2, day.getAdapter().getCount());
		assertEquals("张三    10.00元    米", day.getAdapter().getItem(0));
		assertEquals("李四    5.50元    油", day.getAdapter().getItem(1));

		// After switching to 2025, only the 2025-06-01 charge is left.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_2025));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("2025-06-01", ((StatisticsByDateActivity.ChargeAdapter) list.getAdapter()).getCharges().get(0).getDate());

		// "按日期统计(本月)" from MainActivity's menu: this month's days alone
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		// The 28th exists in every month and comes after the 5th and the 20th used above. With
		// ascending order it is the last row whatever the current month, and it holds 3 + 2 =
		// 5.00.
		addCharge(zhang, "3", "糖", month + "-28");
		addCharge(li, "2", "醋", month + "-28");
		// Sync is turned on again before MainActivity opens.
		AppConfig.enableSync = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.chooseMenuItem(main, "按日期统计(本月)");
		StatisticsByDateActivity thisMonth = Robolectric.buildActivity(StatisticsByDateActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView days = (ListView) thisMonth.findViewById(R.id.listViewDateCharge);
		waitFor(() -> days.getAdapter() != null);
		// Every charge the screen holds must fall in the current month, including any earlier
		// charges that happen to share it.
		for (ChargeOrder shown : ((StatisticsByDateActivity.ChargeAdapter) days.getAdapter()).getCharges()) {
			assertEquals(month, shown.getDate().substring(0, 7));
		}
		shadowOf(days).populateItems();
		View last = days.getChildAt(days.getChildCount() - 1);
		assertEquals(month + "-28 5.00", text(last, R.id.textViewDate) + " " + text(last, R.id.textViewMoney));
		last.findViewById(R.id.viewcontenter).performClick();
		assertEquals(month + "-28", shadowOf(thisMonth).getNextStartedActivity().getStringExtra("dafaultDate"));
	}

	/** The month's column value and, once it is selected, the line's point for the day. */
	private static float[] monthAndDay(StatisticsByMonthActivity activity, int month, int day) {
		// Selecting a column (month is 0-based, so 2 is March) fills the top line chart with that
		// month's days. The point at day - 1 is that day's amount.
		ColumnChartView columns = (ColumnChartView) activity.findViewById(R.id.chart_bottom);
		columns.selectValue(new SelectedValue(month, 0, SelectedValueType.COLUMN));
		LineChartView line = (LineChartView) activity.findViewById(R.id.chart_top);
		return new float[] { columns.getColumnChartData().getColumns().get(month).getValues().get(0).getValue(),
				line.getLineChartData().getLines().get(0).getValues().get(day - 1).getY() };
	}

	@Test
	public void byMonthChartsAllCustomersOrOneAndOtherYears() throws Exception {
		// Time.setToNow reads Robolectric's clock, which starts at the epoch
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		user = signIn("13800000020");
		String zhang = addPerson("张三", "东街"), li = addPerson("李四", "西街");
		addCharge(zhang, "10", "米", year + "-03-05");
		addCharge(li, "20", "油", year + "-03-05");
		addCharge(zhang, "7", "盐", year + "-03-20");
		addCharge(zhang, "30", "茶", "2025-05-01");
		AppConfig.enableSync = false; // the chart reads the local charges at once

		StatisticsByMonthActivity all = Robolectric.buildActivity(StatisticsByMonthActivity.class).setup().get();
		assertEquals(year + "年-点击右侧切换年份", all.getTitle().toString());
		float[] march = monthAndDay(all, 2, 5);
		// March of this year: 10 + 20 + 7 = 37 for all customers, and 10 + 20 = 30 on the 5th.
		assertEquals(37f, march[0], 0);
		assertEquals(30f, march[1], 0);

		Intent intent = new Intent(app, StatisticsByMonthActivity.class).putExtra("personid", zhang);
		ActivityController<StatisticsByMonthActivity> turned = Robolectric.buildActivity(StatisticsByMonthActivity.class, intent).setup();
		StatisticsByMonthActivity one = turned.get();
		// With the personid extra, only 张三 counts: 10 + 7 = 17 in March, and 7 on the 20th.
		assertEquals(17f, monthAndDay(one, 2, 5)[0], 0);
		assertEquals(7f, monthAndDay(one, 2, 20)[1], 0);

		one.onOptionsItemSelected(new RoboMenuItem(R.id.action_2025).setTitle("2025账目统计"));
		// Idling the main looper lets the year change finish before the title and charts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2025—点击右侧切换年份", one.getTitle().toString());
		float[] may = monthAndDay(one, 4, 1);
		// May 2025 holds only the 30 charge of 05-01, so the month and its first day both show 30.
		assertEquals(30f, may[0], 0);
		assertEquals(30f, may[1], 0);
		// turning the phone keeps the customer and the year
		turned.recreate();
		assertEquals(30f, monthAndDay(turned.get(), 4, 1)[0], 0);
	}

	/** Runs the steps while the backend, which answers one request at a time, is held: a screen's sync waits. */
	private void whileTheSyncWaits(Runnable steps) throws Exception {
		// The backend's single thread accepts this connection and blocks reading its request line,
		// so requests made by the steps queue behind it. Writing a request then releases the
		// backend: it answers that request (the object store's 404 for "/") and goes on to the
		// queued sync.
		try (Socket hold = new Socket("127.0.0.1", new URL(server.baseUrl()).getPort())) {
			steps.run();
			hold.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
		}
	}

	@Test
	public void syncedChartsShowTheNewDataAndALeftOrTurnedScreenLetsTheSyncGo() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		user = signIn("13800000022");
		addCharge(addPerson("张三", "东街"), "10", "米", year + "-03-05");
		// Only the local charges are removed, so the month chart can show 10 only after a sync
		// brings the charge back from the backend.
		new ClearDataService(app).clearCharges(); // the backend has it, this phone not yet
		AppConfig.enableSync = true;
		ActivityController<StatisticsByMonthActivity> month = Robolectric.buildActivity(StatisticsByMonthActivity.class);
		whileTheSyncWaits(month::setup);
		// The sync has finished once the flag has dropped and its dialog is gone, and the chart
		// then holds the synced charge.
		waitFor(() -> !AppConfig.enableSync && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(10f, monthAndDay(month.get(), 2, 5)[0], 0);

		// left or turned during the sync: its dialog goes with the screen, and no second sync starts
		AppConfig.enableSync = true;
		whileTheSyncWaits(() -> {
			// The whole lifecycle runs while the sync is held. The screen's dialog must not be
			// left showing after destroy.
			Robolectric.buildActivity(StatisticsByMonthActivity.class).setup().pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		});
		// The sync still completes after its screen is gone.
		waitFor(() -> !AppConfig.enableSync);
		AppConfig.enableSync = true;
		ActivityController<StatisticsByAddressActivity> pie = Robolectric.buildActivity(StatisticsByAddressActivity.class);
		whileTheSyncWaits(() -> {
			// The pie screen is recreated mid-sync. Neither instance may leave a dialog showing.
			pie.setup().recreate();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		});
		waitFor(() -> !AppConfig.enableSync && pie.get().findViewById(R.id.chart) != null);
		Thread.sleep(100); // the sync's message to the destroyed screen
		// Idling here delivers the late message during this test rather than in a later one.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void byAddressShowsPieAndListAndAnAddressCustomers() throws Exception {
		user = signIn("13800000021");
		// 东街 has 张三 and 王五, 西街 has 李四.
		String zhang = addPerson("张三", "东街"), li = addPerson("李四", "西街"), wang = addPerson("王五", "东街");
		addCharge(zhang, "10", "米", year + "-03-05");
		addCharge(wang, "5", "油", year + "-03-06");
		addCharge(li, "20", "盐", year + "-03-07");

		StatisticsByAddressActivity pie = Robolectric.buildActivity(StatisticsByAddressActivity.class).setup().get();
		waitFor(() -> pie.findViewById(R.id.chart) != null);
		// 10 + 5 + 20 = 35.00.
		assertEquals("总金额:35.00元", ((TextView) pie.findViewById(R.id.textViewStatisticAllMoney)).getText().toString());
		PieChartView chart = (PieChartView) pie.findViewById(R.id.chart);
		List<SliceValue> slices = chart.getPieChartData().getValues();
		// 东街 is 10 + 5 = 15.00, and 西街 is 20.00.
		assertEquals("东街:15.00", String.valueOf(slices.get(0).getLabelAsChars()));
		assertEquals("西街:20.00", String.valueOf(slices.get(1).getLabelAsChars()));
		// Selecting slice 1 (西街) shows its address and amount in a toast.
		chart.selectValue(new SelectedValue(1, 0, SelectedValueType.NONE));
		assertEquals("地址:西街  金额:20.00元", ShadowToast.getTextOfLatestToast());

		StatisticsByAddressToListActivity listActivity = Robolectric.buildActivity(StatisticsByAddressToListActivity.class)
				.setup().get();
		ListView list = (ListView) listActivity.findViewById(R.id.listViewDateCharge);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("东街", text(list.getChildAt(0), R.id.textViewDate));
		assertEquals("15.00", text(list.getChildAt(0), R.id.textViewMoney));
		// Clicking an address row opens SelectChargeByAddressActivity with the "address" extra.
		// That screen lists each customer at the address with their total.
		list.getChildAt(0).performClick();
		Intent intent = shadowOf(listActivity).getNextStartedActivity();
		assertEquals("东街", intent.getStringExtra("address"));
		ListView persons = (ListView) Robolectric.buildActivity(SelectChargeByAddressActivity.class, intent).setup().get()
				.findViewById(R.id.listViewPersons);
		assertEquals(2, persons.getAdapter().getCount());
		assertEquals("张三    10.00元", persons.getAdapter().getItem(0));
		assertEquals("王五    5.00元", persons.getAdapter().getItem(1));
	}
}
