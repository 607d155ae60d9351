package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.Contact;
import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.ClearDataService;
import com.zenvanex.charge.service.GoodsService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.sync.PersonSyncTask;
import com.zenvanex.charge.sync.UserCenterApi;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.StringListCallback;

/** What the app's sync calls write at the backend comes back through its reading calls. */
public class BackendSyncTest extends AppTestCase {

	/**
	 * The shop's user id follows signIn's "u" plus phone form; the third test registers it with
	 * phone 13900000002 to match.
	 */
	private static final String SHOP = "u13900000002";

	/** DataInitializer's in-memory copies outlive the test; later tests start without them. */
	@After
	public void dropCachedCharges() {
		new ClearDataService(app).clearCacheData();
	}

	@Test
	public void syncedDataComesBackIntoTheLocalTablesAfterAClear() throws Exception {
		// The user id is set on the application before any client or service is built for this
		// shop.
		app.setUserId(SHOP);
		DataCenterSyncClient client = new DataCenterSyncClient(app, SHOP);
		// Writes p1 and p2, charge c1 with one line, then updates c1 with null details. The later
		// read shows line d1 still there, so an update without details keeps the old lines. It
		// then adds c2 and c3, marks c2 paid through the "chargepay" action, deletes c3 and
		// deletes p2. The result of deletePerson is not checked.
		assertTrue(client.syncPersons(Arrays.asList(new AreaEntry("p1", "张三", "13800000011", "东街"),
				new AreaEntry("p2", "李四", "13800000012", "西街")), "insert"));
		assertTrue(client.syncChargeWithDetails(charge("c1", "p1", "12.5"), Collections.singletonList(line("d1")), "insert"));
		assertTrue(client.syncChargeWithDetails(charge("c1", "p1", "12.5"), null, "update"));
		assertTrue(client.syncCharges(Arrays.asList(charge("c2", "p1", "20"), charge("c3", "p2", "8")), "insert"));
		ChargeOrder paid = charge("c2", "p1", "20");
		paid.setIsPay("true");
		paid.setPayTime("2024-03-06 10:00:00");
		assertTrue(client.syncCharges(Collections.singletonList(paid), "chargepay"));
		assertTrue(client.deleteCharge("c3"));
		client.deletePerson("p2");

		// Both local wipes come before reading back, so anything found afterwards can only have
		// come from the backend.
		new ClearDataService(app).clearUserData();
		new ClearDataService(app).clearRecordData();
		DataInitializer initializer = new DataInitializer(app, SHOP);
		initializer.syncPersons();
		initializer.syncCharges();
		initializer.syncChargeDetails();

		// Only p1 is left once p2 is deleted. AreaEntry carries the person's code, name, phone and
		// street, in that order.
		List<AreaEntry> persons = new PersonService(app).getAllPersons();
		assertEquals(1, persons.size());
		assertEquals(Arrays.asList("p1", "张三", "13800000011", "东街"), Arrays.asList(persons.get(0).getCode(),
				persons.get(0).getNameCn(), persons.get(0).getNameEn(), persons.get(0).getParentCode()));
		ChargeService charges = new ChargeService(app);
		// Only c1 remains here: c2 was paid and c3 was deleted. That is why the unpaid total is
		// just 12.5.
		List<ChargeOrder> unpaid = charges.getChargesByPerson("p1");
		assertEquals(1, unpaid.size());
		assertEquals(Arrays.asList("c1", "12.5", "备注c1", "2024-03-05"), Arrays.asList(unpaid.get(0).getId(),
				unpaid.get(0).getMoney(), unpaid.get(0).getDesc(), unpaid.get(0).getDate()));
		assertEquals(12.5, Double.parseDouble(charges.getUnpaidTotal("p1")), 0.001);
		assertEquals(0, charges.getChargesByPerson("p2").size());
		// A line's title holds the detail id and its level holds the amount, 3 as set in line().
		List<ListItem> lines = charges.getChargeDetails("c1");
		assertEquals(1, lines.size());
		assertEquals(Arrays.asList("d1", "矿泉水", 3), Arrays.asList(lines.get(0).getTitle(), lines.get(0).getName(), lines.get(0).getLevel()));

		// Paid charges are not in the local unpaid list; they are asked of the backend per person
		// and come back with the pay flag and time set by "chargepay".
		List<ChargeOrder> payments = client.getPersonPaymentCharges("p1");
		assertEquals(1, payments.size());
		assertEquals(Arrays.asList("c2", "20", "true", "2024-03-06 10:00:00"), Arrays.asList(payments.get(0).getId(),
				payments.get(0).getMoney(), payments.get(0).getIsPay(), payments.get(0).getPayTime()));
	}

	@Test
	public void goodsComeBackFromTheGoodsCenter() throws Exception {
		app.setUserId(SHOP);
		final List<String> trades = new ArrayList<>();
		DataInitializer initializer = new DataInitializer(app, SHOP);
		initializer.loadIndustryCategories(new StringListCallback() {
			public void onSuccess(List<String> list) {
				trades.addAll(list);
			}
		});
		// This is asserted straight after the call, so the callback must already have run by the
		// time loadIndustryCategories returns.
		assertTrue(trades.contains("便利店"));
		initializer.syncGoods("便利店");
		assertEquals(3, new GoodsService(app).getAllGoods().size());

		Goods own = new Goods();
		own.setGoodsId("g9");
		own.setName("酱油");
		own.setFactor("酿造厂");
		own.setStandard("500ml");
		own.setUnit("瓶");
		own.setPrice("6.50");
		assertTrue(new DataCenterSyncClient(app, SHOP).syncGoodses(Collections.singletonList(own), "insert"));
		// Syncing the "user" catalogue leaves only the shop's own goods locally, so the three
		// trade goods are gone and only g9 remains.
		initializer.syncGoods("user");
		List<Goods> goods = new GoodsService(app).getAllGoods();
		assertEquals(1, goods.size());
		assertEquals(Arrays.asList("g9", "酱油", "酿造厂", "500ml", "瓶", "6.50"), Arrays.asList(goods.get(0).getGoodsId(),
				goods.get(0).getName(), goods.get(0).getFactor(), goods.get(0).getStandard(), goods.get(0).getUnit(), goods.get(0).getPrice()));

		new DataCenterSyncClient(app, SHOP).deleteGoods("g9");
		initializer.syncGoods("user");
		assertEquals(0, new GoodsService(app).getAllGoods().size());
	}

	@Test
	public void aCustomerFindsHisDebtsAtAShopAndConfirmsThem() throws Exception {
		// The shop is registered and given a name and address by direct posts. The customer-side
		// lookups below need no signed-in user.
		post("Charge/UserCenterController/login.do?action=register", new JSONObject().put("userid", SHOP)
				.put("nativephonenum", "13900000002").put("password", "123456").put("category", "便利店").put("syncuuid", ""));
		post("Charge/UserCenterController/login.do?action=setprofileinfo", new JSONObject().put("userid", SHOP)
				.put("name", "老王小卖部").put("address", "东街1号"));
		DataCenterSyncClient shop = new DataCenterSyncClient(app, SHOP);
		shop.syncPersons(Collections.singletonList(new AreaEntry("p1", "张三", "13800000099", "东街")), "insert");
		shop.syncChargeWithDetails(charge("c1", "p1", "12.5"), Collections.singletonList(line("d1")), "insert");
		shop.syncChargeWithDetails(charge("c2", "p1", "7"), null, "insert");

		// PersonSyncTask finds every shop holding a person with the given phone, here the customer
		// 13800000099.
		PersonSyncTask debts = new PersonSyncTask();
		List<Contact> shops = debts.getDebts("13800000099");
		assertEquals(1, shops.size());
		Contact at = shops.get(0);
		// The shop id comes back in province and the person id in city. District is "true" until
		// searching charge details is turned off (last lines of this test). Name and address come
		// from setprofileinfo.
		assertEquals(Arrays.asList(SHOP, "p1", "true", "老王小卖部", "东街1号", "true"), Arrays.asList(at.getProvince(),
				at.getCity(), at.getDistrict(), at.getName(), at.getAddress(), at.getEmail()));
		assertEquals(0, debts.getDebts("13800000098").size());

		List<ChargeOrder> charges = debts.getDebtCharges(at.getProvince(), at.getCity());
		assertEquals(2, charges.size());
		// The order of the returned charges is not fixed, so each one is picked out by its id.
		ChargeOrder withGoods = charges.get(0).getId().equals("c1") ? charges.get(0) : charges.get(1);
		ChargeOrder plain = charges.get(0) == withGoods ? charges.get(1) : charges.get(0);
		assertEquals(Arrays.asList("true", "false", "false"), Arrays.asList(withGoods.getHasDetail(), plain.getHasDetail(), withGoods.getIsConfirm()));
		// Details are asked for under the customer's own id, "u" plus the phone.
		assertEquals("d1", debts.getChargeDetails("u13800000099", "c1").get(0).getTitle());

		assertTrue(debts.confirmDebt("c1", "u13800000099"));
		// An unknown charge id cannot be confirmed. The loop checks that only c1 changed.
		assertFalse(debts.confirmDebt("nope", "u13800000099"));
		for (ChargeOrder charge : debts.getDebtCharges(SHOP, "p1")) {
			assertEquals(charge.getId().equals("c1") ? "true" : "false", charge.getIsConfirm());
		}

		debts.setSearchChargeDetailsAllowed(SHOP, false, null);
		assertEquals("false", debts.getDebts("13800000099").get(0).getDistrict());
	}

	@Test
	public void vipPointsComeBackAsRecords() throws Exception {
		app.setUserId(SHOP);
		// The record is posted from a worker thread, so the test polls the backend until exactly
		// one record is there. The action lands in city and the user id in street.
		UserCenterApi.recordVipPoints(app, "share");
		final PersonSyncTask task = new PersonSyncTask();
		waitFor(() -> task.getVipPointRecords(SHOP).size() == 1);
		assertEquals(Arrays.asList("share", SHOP), Arrays.asList(task.getVipPointRecords(SHOP).get(0).getCity(),
				task.getVipPointRecords(SHOP).get(0).getStreet()));

		// with no answer from the backend the points are only missed: the worker thread ends without an error
		List<Throwable> crashes = new ArrayList<>();
		// A default handler catches any uncaught error from the worker thread. The handler is
		// reset after the half-second wait so later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
		AppConfig.baseUrl = NO_BACKEND;
		UserCenterApi.recordVipPoints(app, "share");
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(Collections.emptyList(), crashes);
	}

	private static ChargeOrder charge(String id, String person, String money) {
		ChargeOrder order = new ChargeOrder(id, person, money, "备注" + id, "2024-03-05");
		order.setIsPay("false");
		order.setCover("0");
		return order;
	}

	private static ListItem line(String detailId) {
		ListItem item = new ListItem();
		item.setTitle(detailId);
		item.setGoodsId("g1");
		item.setName("矿泉水");
		item.setFactor("山泉饮品");
		item.setStandard("550ml");
		item.setUnit("瓶");
		item.setPrice("2.00");
		item.setLevel(3);
		return item;
	}
}
