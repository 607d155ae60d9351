/*
 * Tests ChargeService's sums, date and address groupings, fallbacks and goods-line round trips
 * over one fixed data set. record() signs in a fixed user, saves three customers locally and at
 * the backend, adds six charges through addChargeWithDetails and then settles one, so every check
 * can show that settled money is left out. One test clears the local charge rows after
 * DataInitializer's sync to check that the groupings fall back on the synced copies. Local details
 * are compared with what PersonSyncTask reads from the backend.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.Catalog;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.model.LoginCredentials;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.ClearDataService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.sync.PersonSyncTask;
import com.zenvanex.charge.utils.ActionCallback;

/** ChargeService's sums, groupings, fallbacks and round trips over charges recorded through the app's own calls. */
public class ChargeServiceTest extends AppTestCase {

	/**
	 * Fixed user id, set on the app before any service call so every row and sync belongs to it.
	 */
	private static final String USER = "u13900000001";
	private ChargeService service;

	/**
	 * Two customers on 东街 (p1, p3) and one on 西街 (p2). Unpaid: c1 12.5 and c2 7.5 (p1, 03-05), c3 10 with two goods
	 * lines (p1, 03-20), c4 30 (p2, 04-01), c5 5 (p3, 03-05); c6 40 (p1, 03-20) is settled.
	 */
	private void record() throws Exception {
		app.setUserId(USER);
		// Starts from empty caches, so nothing from another test is counted.
		new ClearDataService(app).clearCacheData();
		service = new ChargeService(app);
		List<AreaEntry> persons = Arrays.asList(new AreaEntry("p1", "张三", "13800000011", "东街"),
				new AreaEntry("p2", "李四", "13800000012", "西街"), new AreaEntry("p3", "王五", "13800000013", "东街"));
		for (AreaEntry person : persons) {
			new PersonService(app).savePerson(person);
		}
		// The backend needs the customers too, since the charges and DataInitializer's later sync
		// refer to them.
		assertTrue(new DataCenterSyncClient(app, USER).syncPersons(persons, "insert"));
		charge("c1", "p1", "12.5", "烟酒", "2024-03-05");
		charge("c2", "p1", "7.5", "零食", "2024-03-05");
		charge("c3", "p1", "10", "油盐", "2024-03-20", line("g1", "矿泉水", "2.00", 2), line("g2", "方便面", "4.50", 1));
		charge("c4", "p2", "30", "米面", "2024-04-01");
		charge("c5", "p3", "5", "饮料", "2024-03-05");
		// Same date as c3 but settled below, so it must never appear in sums, lists or the latest
		// bill.
		ChargeOrder paid = charge("c6", "p1", "40", "结清", "2024-03-20");
		final AtomicBoolean done = new AtomicBoolean();
		service.markChargesPaid(Collections.singletonList(paid), callback(done));
		waitFor(done::get);
	}

	/** DataInitializer's in-memory copies outlive the test; later tests start without them. */
	@After
	public void dropCachedCharges() {
		new ClearDataService(app).clearCacheData();
	}

	@Test
	public void sumsAndTotalsLeaveSettledChargesOut() throws Exception {
		record();
		// p1: 12.5 + 7.5 + 10 = 30; c6's 40 is settled and left out.
		assertEquals(30.0, Double.parseDouble(service.getUnpaidTotal("p1")), 0.001);
		assertEquals(30.0, Double.parseDouble(service.getUnpaidTotal("p2")), 0.001);
		// An unknown customer gives the text "0", not null.
		assertEquals("0", service.getUnpaidTotal("nobody"));

		List<ChargeOrder> p1 = service.getChargesByPerson("p1"); // newest first
		assertEquals(3, p1.size());
		// isConfirm is never set by record(), so "false" comes from the service's default; cover
		// is the "0" that charge() sets.
		assertEquals(Arrays.asList("c3", "p1", "10", "油盐", "2024-03-20", "false", "0"), Arrays.asList(p1.get(0).getId(), p1.get(0).getPersonId(),
				p1.get(0).getMoney(), p1.get(0).getDesc(), p1.get(0).getDate(), p1.get(0).getIsConfirm(), p1.get(0).getCover()));

		Map<String, Double> byAddress = addressTotals(service.getAddressTotals());
		assertEquals(2, byAddress.size());
		// 东街 sums p1's 30 and p3's 5 to 35.
		assertEquals(35.0, byAddress.get("东街"), 0.001);
		assertEquals(30.0, byAddress.get("西街"), 0.001);

		Map<String, Double> march = totals(service.getTotalsByTime("2024-03"));
		assertEquals(2, march.size());
		// 03-05 sums c1, c2 and c5: 12.5 + 7.5 + 5 = 25; 03-20 holds only c3's 10.
		assertEquals(25.0, march.get("2024-03-05"), 0.001);
		assertEquals(10.0, march.get("2024-03-20"), 0.001);
		Map<String, Double> p3March = totals(service.getPersonTotalsByTime("2024-03", "p3"));
		assertEquals(1, p3March.size());
		assertEquals(5.0, p3March.get("2024-03-05"), 0.001);

		List<ChargeOrder> day = service.getChargesByTime("2024-03-05");
		Map<String, String> names = new HashMap<>();
		for (ChargeOrder order : day) {
			names.put(order.getId(), order.getPersonName());
		}
		assertEquals(3, day.size());
		// Each charge of the day carries its customer's name, keyed here by charge id.
		assertEquals("张三", names.get("c1"));
		assertEquals("王五", names.get("c5"));
	}

	@Test
	public void groupingsFallBackOnTheFirstSyncsChargesWhenNoRowIsLocal() throws Exception {
		record();
		DataInitializer initializer = new DataInitializer(app, USER);
		// Persons are synced before charges; the synced copies stay in memory until
		// clearCacheData.
		initializer.syncPersons();
		initializer.syncCharges();
		// Only local charge rows go, so every grouping below must come from the synced copies.
		new ClearDataService(app).clearCharges();

		Map<String, Double> march = totals(service.getTotalsByTime("2024-03"));
		assertEquals(2, march.size());
		assertEquals(25.0, march.get("2024-03-05"), 0.001);
		assertEquals(10.0, march.get("2024-03-20"), 0.001);
		Map<String, Double> p1March = totals(service.getPersonTotalsByTime("2024-03", "p1"));
		assertEquals(20.0, p1March.get("2024-03-05"), 0.001);
		assertEquals(10.0, p1March.get("2024-03-20"), 0.001);

		Map<String, Double> byAddress = addressTotals(service.getAddressTotals());
		assertEquals(2, byAddress.size());
		assertEquals(35.0, byAddress.get("东街"), 0.001);
		assertEquals(30.0, byAddress.get("西街"), 0.001);

		List<ChargeOrder> day = service.getChargesByTime("2024-03-05");
		assertEquals(3, day.size());
		// A month string matches no single day's charges.
		assertEquals(0, service.getChargesByTime("2024-03").size());

		List<ChargeOrder> daily = service.getDailyTotalsForMonth("2024-03");
		// Daily totals come in date order, and statuses returns each order's date.
		assertEquals(Arrays.asList("2024-03-05", "2024-03-20"), statuses(daily));
		assertEquals(25.0, Double.parseDouble(daily.get(0).getMoney()), 0.001);
		assertEquals(Arrays.asList("2024-03-05", "2024-03-20", "2024-04-01"), statuses(service.getDailyTotalsForYear("2024")));
		List<ChargeOrder> monthly = service.getMonthlyTotalsForYear("2024");
		assertEquals(Arrays.asList("2024-03", "2024-04"), statuses(monthly));
		// March's 35 is its two days, 25 + 10.
		assertEquals(35.0, Double.parseDouble(monthly.get(0).getMoney()), 0.001);
		assertEquals(30.0, Double.parseDouble(monthly.get(1).getMoney()), 0.001);
	}

	@Test
	public void goodsLinesRoundTripAndAnEditUpdatesTheirRows() throws Exception {
		record();
		List<ListItem> lines = service.getChargeDetails("c3");
		assertEquals(2, lines.size());
		assertEquals(0, service.getChargeDetails("").size());
		// The order of the lines is not fixed, so the water line is picked by goods id.
		ListItem water = lines.get(0).getGoodsId().equals("g1") ? lines.get(0) : lines.get(1);
		// getSummary holds the id of the charge that the line belongs to.
		assertEquals(Arrays.asList("c3", "矿泉水", "2.00", 2), Arrays.asList(water.getSummary(), water.getName(), water.getPrice(), water.getLevel()));
		// the backend finds the same lines under the charge
		List<ListItem> remote = new PersonSyncTask().getChargeDetails(USER, "c3");
		assertEquals(2, remote.size());
		assertEquals(amounts(lines), amounts(remote));

		// the latest unpaid bill is c3 (the settled c6 is as new), with its goods; no bill gives no goods
		Catalog latest = service.getLatestUnpaidBill("p1");
		assertEquals("油盐", latest.getTitle());
		assertEquals(2, latest.getItems().size());
		assertEquals("饮料", service.getLatestUnpaidBill("p3").getTitle());
		assertEquals(0, service.getLatestUnpaidBill("p3").getItems().size());
		// With no bill, a Catalog with a null title comes back, not null.
		assertNull(service.getLatestUnpaidBill("nobody").getTitle());

		// ChargeInPutActivity's edit: the loaded lines with one amount changed, plus a new line
		water.setLevel(5);
		ListItem cigarettes = line("g3", "香烟", "15.00", 1);
		List<ListItem> edited = new ArrayList<>(lines);
		edited.add(cigarettes);
		final AtomicBoolean done = new AtomicBoolean();
		// Only id, money and desc are checked afterwards; person and date are passed empty.
		service.updateCharge(new ChargeOrder("c3", "", "29", "油盐烟", ""), edited, callback(done));
		waitFor(done::get);

		Map<String, Integer> expected = amounts(edited);
		assertEquals(3, expected.size());
		assertEquals(expected, amounts(service.getChargeDetails("c3")));
		// The backend holds the same three lines after the update, including the changed amount.
		assertEquals(expected, amounts(new PersonSyncTask().getChargeDetails(USER, "c3")));
		assertEquals(5, (int) expected.get(water.getTitle()));
		ChargeOrder c3 = service.getChargesByPerson("p1").get(0);
		assertEquals(Arrays.asList("c3", "29", "油盐烟"), Arrays.asList(c3.getId(), c3.getMoney(), c3.getDesc()));
		// 12.5 + 7.5 + the edited 29 = 49.
		assertEquals(49.0, Double.parseDouble(service.getUnpaidTotal("p1")), 0.001);
	}

	private ChargeOrder charge(String id, String person, String money, String desc, String time, ListItem... lines) throws Exception {
		ChargeOrder order = new ChargeOrder(id, person, money, desc, time);
		order.setIsPay("false");
		// Set so the cover read back in the first test is a known "0".
		order.setCover("0");
		final AtomicBoolean done = new AtomicBoolean();
		service.addChargeWithDetails(order, new ArrayList<>(Arrays.asList(lines)), callback(done));
		waitFor(done::get);
		return order;
	}

	private static ListItem line(String goodsId, String name, String price, int amount) {
		ListItem item = new ListItem();
		item.setGoodsId(goodsId);
		item.setName(name);
		// Factor, standard and unit are fixed filler values that no assertion reads.
		item.setFactor("厂");
		item.setStandard("1");
		item.setUnit("个");
		item.setPrice(price);
		item.setLevel(amount);
		return item;
	}

	private static ActionCallback callback(final AtomicBoolean done) {
		return new ActionCallback() {
			public void onSuccess() {
				done.set(true);
			}

			// Failures are ignored, so a failing save shows up only as a wait that never succeeds.
			public void onFailure() {
			}
		};
	}

	private static List<String> statuses(List<ChargeOrder> orders) {
		List<String> statuses = new ArrayList<>();
		for (ChargeOrder order : orders) {
			statuses.add(order.getDate());
		}
		return statuses;
	}

	/**
	 * Keyed by date; a later order with the same date replaces the earlier one, so the size checks
	 * also catch duplicate dates.
	 */
	private static Map<String, Double> totals(List<ChargeOrder> orders) {
		Map<String, Double> totals = new HashMap<>();
		for (ChargeOrder order : orders) {
			totals.put(order.getDate(), Double.parseDouble(order.getMoney()));
		}
		return totals;
	}

	private static Map<String, Double> addressTotals(List<LoginCredentials> rows) {
		Map<String, Double> totals = new HashMap<>();
		for (LoginCredentials row : rows) {
			// Address rows carry the address in getPassword and the total in getPhone.
			totals.put(row.getPassword(), Double.parseDouble(row.getPhone()));
		}
		return totals;
	}

	private static Map<String, Integer> amounts(List<ListItem> lines) {
		Map<String, Integer> amounts = new HashMap<>();
		for (ListItem line : lines) {
			// Keyed by getTitle; lines sharing a title collapse to one entry, so size checks also
			// catch duplicate titles.
			amounts.put(line.getTitle(), line.getLevel());
		}
		return amounts;
	}
}
