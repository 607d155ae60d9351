package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.image.picker.utils.FileUtils;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.GoodsService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ActionCallback;

/** Recording a charge (new, repayment, edit), quick notes and a photo on a charge. */
public class ChargeInPutActivityTest extends AppTestCase {

	/**
	 * Set by signIn before each test; the backend reads in backend() are made under this id.
	 */
	private String userId;

	@Before
	public void signInWithCustomer() throws Exception {
		userId = signIn("13800000021");
		AreaEntry person = new AreaEntry("p1", "张三", "13900000001", "东街");
		// p1 is stored at the backend and in the local table, so both places know the customer
		// before any charge refers to it.
		new DataCenterSyncClient(app, userId).syncPersons(Collections.singletonList(person), "insert");
		new PersonService(app).savePerson(person);
	}

	/** The screen as MainActivity opens it for a new charge of customer p1. */
	private ChargeInPutActivity openNewCharge() {
		Intent intent = new Intent(app, ChargeInPutActivity.class).putExtra("personid", "p1").putExtra("name", "张三")
				.putExtra("phone", "13900000001").putExtra("address", "东街").putExtra("isupdatecharge", "false")
				.putExtra("istemppaycharge", "false");
		return Robolectric.buildActivity(ChargeInPutActivity.class, intent).setup().get();
	}

	private static void click(View view) {
		// Idling the main looper lets dialogs, toasts and other work the click posted appear
		// before the test looks for them.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps submit, confirms, and waits for the account screen the save opens. */
	private static void submit(final ChargeInPutActivity input) throws Exception {
		click(input.findViewById(R.id.buttonAddChargeSubmit));
		// The save only starts after the confirmation dialog's positive button. The screen
		// finishes asynchronously, so the test waits for it before reading the started intent.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> input.isFinishing());
		Intent next = shadowOf(input).getNextStartedActivity();
		assertEquals(ChargePayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("p1", next.getStringExtra("personid"));
	}

	private JSONArray backend(String action, String field) throws Exception {
		// Posts as the app does, with the current user id, and returns the named array from the
		// backend's answer.
		return post("Charge/InitialDataCenterController?action=" + action, new JSONObject().put("userid", userId)).getJSONArray(field);
	}

	/** "name amount" of the charge's goods lines at the backend and in the local DB (sorted), which must agree. */
	private List<String> lines(String chargeId) throws Exception {
		// Both lists are sorted before comparing because neither source gives a fixed order. The
		// backend's "amount" and the local line's level must match for every line.
		List<String> lines = new ArrayList<>(), local = new ArrayList<>();
		JSONArray details = backend("getuserchargedetails", "chargedetails");
		for (int i = 0; i < details.length(); i++) {
			if (details.getJSONObject(i).getString("chargeid").equals(chargeId)) {
				lines.add(details.getJSONObject(i).getString("name") + " " + details.getJSONObject(i).getInt("amount"));
			}
		}
		for (ListItem item : new ChargeService(app).getChargeDetails(chargeId)) {
			local.add(item.getName() + " " + item.getLevel());
		}
		Collections.sort(lines);
		Collections.sort(local);
		assertEquals(lines, local);
		return lines;
	}

	private static ListItem line(String goodsId, String name, String price, int amount) {
		ListItem item = new ListItem();
		item.setGoodsId(goodsId);
		item.setName(name);
		item.setPrice(price);
		// The amount of a goods line is kept in the item's level.
		item.setLevel(amount);
		return item;
	}

	/** An earlier unpaid charge c0 of p1 (cola x2, bread x1). */
	private void addEarlierCharge() throws Exception {
		// A one-element array lets the anonymous callback set a flag the lambda below can read.
		// The save finishes later, so waitFor keeps the looper running until onSuccess.
		final boolean[] saved = { false };
		ChargeOrder order = new ChargeOrder("c0", "p1", "13.00", "上次", "2024-04-01");
		order.setIsPay("false");
		new ChargeService(app).addChargeWithDetails(order,
				new ArrayList<>(Arrays.asList(line("g-cola", "可乐", "3.50", 2), line("g-bread", "面包", "6.00", 1))),
				new ActionCallback() {
					public void onSuccess() {
						saved[0] = true;
					}

					public void onFailure() {
					}
				});
		waitFor(() -> saved[0]);
	}

	/** Taps the add-goods icon, picks the goods at the position in SelectGoodsActivity, returns its result. */
	private static void pickGoods(ChargeInPutActivity input, int position) {
		input.findViewById(R.id.btnAddGoods).performClick();
		Intent request = shadowOf(input).getNextStartedActivity();
		SelectGoodsActivity select = Robolectric.buildActivity(SelectGoodsActivity.class, request).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listViewGoods);
		// The picker finishes with result code 200 on an item click, and that result is handed
		// back to the input screen as the system would.
		list.performItemClick(null, position, position);
		assertTrue(select.isFinishing());
		assertEquals(200, shadowOf(select).getResultCode());
		shadowOf(input).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void recordsChargeWithCatalogueOneOffAndLastBillGoodsOnAPickedDate() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.listViewPersons)).getAdapter() != null);
		// The last-bill option is switched on through MainActivity's menu before the input screen
		// is opened.
		MainActivityTest.chooseMenuItem(main, "记账时显示上次的商品");
		for (String[] g : new String[][] { { "g-cola", "可乐", "3.5" }, { "g-chips", "薯片", "6" } }) {
			Goods goods = new Goods();
			goods.setGoodsId(g[0]);
			goods.setName(g[1]);
			goods.setPrice(g[2]);
			// Position 0 in the picker is cola (3.5) and position 1 is chips (6). This follows
			// from the total: 3.5 + 6 + 3.5 = 13.00.
			new GoodsService(app).saveGoods(goods, "user");
		}
		addEarlierCharge();
		ChargeInPutActivity input = openNewCharge();

		pickGoods(input, 0);
		pickGoods(input, 1);
		pickGoods(input, 0);
		// Picking cola a second time raises its row's count instead of adding a row. The four rows
		// counted later are cola, chips, rice and bread.
		assertEquals("13.00", text(input, R.id.editTextChargeCount));

		// a one-off goods: without a price it is refused, then added as its own line
		type(input, R.id.editTextTempName, "散米");
		type(input, R.id.editTextTempStandard, "1斤");
		type(input, R.id.editTextTempUnit, "斤");
		click(input.findViewById(R.id.buttonAddGoodsSubmit));
		assertEquals("商品价格不能为空", ShadowToast.getTextOfLatestToast());
		type(input, R.id.editTextTempPrice, "2.5");
		// Once accepted, the one-off goods fields are cleared. The rice at 2.5 brings the total to
		// 15.50.
		click(input.findViewById(R.id.buttonAddGoodsSubmit));
		assertEquals("", text(input, R.id.editTextTempName));

		// the last bill adds one more cola and its bread, and its note
		click(input.findViewById(R.id.btnAddLastChargeGoods));
		assertEquals(4, ((LinearLayout) input.findViewById(R.id.linearLayoutGoodses)).getChildCount());
		// 15.50 plus one more cola (3.50) and one bread (6.00) gives 25.00.
		assertEquals("25.00", text(input, R.id.editTextChargeCount));
		assertEquals("上次", text(input, R.id.editTextChargeDescription));

		click(input.findViewById(R.id.textViewChargeDate));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so month 4 shows as May, 2024-05-03.
		picker.updateDate(2024, 4, 3);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("2024-05-03", text(input, R.id.textViewChargeDate));
		submit(input);

		JSONObject charge = null;
		// The new charge's id is made by the app, and c0 is also at the backend, so the new charge
		// is found by its date.
		JSONArray charges = backend("getusercharges", "charges");
		for (int i = 0; i < charges.length(); i++) {
			if (charges.getJSONObject(i).getString("time").equals("2024-05-03")) {
				charge = charges.getJSONObject(i);
			}
		}
		assertEquals("p1 25.00 上次 false", charge.getString("personid") + " " + charge.getString("money") + " "
				+ charge.getString("description") + " " + charge.getString("ispay"));
		assertEquals(Arrays.asList("可乐 3", "散米 1", "薯片 1", "面包 1"), lines(charge.getString("id")));
		// The unpaid total covers the new 25.00 and the earlier c0 at 13.00, which gives 38.
		assertEquals(38.0, Double.parseDouble(new ChargeService(app).getUnpaidTotal("p1")), 0.001);
	}

	@Test
	public void recordsRepaymentAsNegativeAmount() throws Exception {
		ChargeInPutActivity newCharge = openNewCharge();
		// The repay icon opens a second ChargeInPutActivity with istemppaycharge "true". That
		// screen has a preset note and no add-goods button.
		click(newCharge.findViewById(R.id.imageViewReCharge));
		Intent repay = shadowOf(newCharge).getNextStartedActivity();
		assertEquals("true", repay.getStringExtra("istemppaycharge"));
		ChargeInPutActivity input = Robolectric.buildActivity(ChargeInPutActivity.class, repay).setup().get();
		assertEquals("还款充值", text(input, R.id.editTextChargeDescription));
		assertEquals(View.GONE, input.findViewById(R.id.btnAddGoods).getVisibility());

		click(input.findViewById(R.id.buttonAddChargeSubmit));
		assertEquals("账目金额不能为空", ShadowToast.getTextOfLatestToast());
		type(input, R.id.editTextChargeCount, "50");
		type(input, R.id.editTextChargeDescription, "还款充值现金");
		submit(input);

		JSONObject charge = backend("getusercharges", "charges").getJSONObject(0);
		// The amount of 50 is stored as -50, and the typed note "还款充值现金" is stored as "还款充值(现金)".
		assertEquals("-50 还款充值(现金)", charge.getString("money") + " " + charge.getString("description"));
		assertEquals("-50", new ChargeService(app).getUnpaidTotal("p1"));
	}

	@Test
	public void submitRefusesBadAmountsLongNotesAndOffline() throws Exception {
		ChargeInPutActivity input = openNewCharge();
		// Each case fails a different check: a non-numeric amount, an amount over 500000, and a
		// note of 41 characters.
		String[][] cases = { { "abc", "", "账目金额格式不正确" }, { "500001", "", "账目金额也太大了吧，金额不能大于50万" },
				{ "5", "赊".repeat(41), "账目备注太长了，麻烦精简一点" } };
		for (String[] c : cases) {
			type(input, R.id.editTextChargeCount, c[0]);
			type(input, R.id.editTextChargeDescription, c[1]);
			click(input.findViewById(R.id.buttonAddChargeSubmit));
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// a zero total passes the checks but is refused once confirmed
		type(input, R.id.editTextChargeCount, "0.00");
		type(input, R.id.editTextChargeDescription, "");
		click(input.findViewById(R.id.buttonAddChargeSubmit));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The zero check runs only after confirming. The submit button stays enabled, so the next
		// tap still reaches the network check.
		assertEquals("账目金额为零，不能记录账目，请查证后再记录账目 ", ShadowToast.getTextOfLatestToast());
		assertTrue(input.findViewById(R.id.buttonAddChargeSubmit).isEnabled());
		// With no active network the save is refused before anything is sent, so the backend still
		// has no charges.
		shadowOf((ConnectivityManager) input.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(input.findViewById(R.id.buttonAddChargeSubmit));
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend("getusercharges", "charges").length());
	}

	@Test
	public void editsChargeFromTheAccount() throws Exception {
		addEarlierCharge();
		// the extras ChargePayActivity's "modify" gives
		Intent intent = new Intent(app, ChargeInPutActivity.class).putExtra("isupdatecharge", "true")
				.putExtra("istemppaycharge", "false").putExtra("chargeid", "c0").putExtra("money", "13.00")
				.putExtra("desc", "上次").putExtra("date", "2024-04-01").putExtra("personid", "p1").putExtra("name", "张三")
				.putExtra("phone", "13900000001").putExtra("address", "东街");
		// In edit mode the fields are filled from the extras rather than left empty.
		ChargeInPutActivity input = Robolectric.buildActivity(ChargeInPutActivity.class, intent).setup().get();
		assertEquals("13.00", text(input, R.id.editTextChargeCount));
		assertEquals("2024-04-01", text(input, R.id.textViewChargeDate));

		LinearLayout rows = (LinearLayout) input.findViewById(R.id.linearLayoutGoodses);
		// Row 0 is cola (2) and row 1 is bread (1), in c0's order. Adding one cola and deleting
		// bread gives 3 × 3.50 = 10.50.
		click(rows.getChildAt(0).findViewById(R.id.buttonAddGoods));
		click(rows.getChildAt(1).findViewById(R.id.buttonDeleteGoods));
		assertEquals("10.50", text(input, R.id.editTextChargeCount));
		type(input, R.id.editTextChargeDescription, "改过");
		submit(input);

		JSONObject charge = backend("getusercharges", "charges").getJSONObject(0);
		assertEquals("c0 10.50 改过", charge.getString("id") + " " + charge.getString("money") + " " + charge.getString("description"));
		// Deleting a row keeps the bread line at the backend and locally with amount 0, and c0
		// keeps its id.
		assertEquals(Arrays.asList("可乐 3", "面包 0"), lines("c0"));
		assertEquals("10.50", new ChargeService(app).getChargesByPerson("p1").get(0).getMoney());
	}

	@Test
	public void goodsCountTakesSeveralDigits() throws Exception {
		addEarlierCharge();
		ChargeInPutActivity input = openNewCharge();
		click(input.findViewById(R.id.btnAddLastChargeGoods));
		// findViewById returns the first row's count field. After the last-bill goods are added,
		// that row is cola.
		EditText count = (EditText) input.findViewById(R.id.editGoodsCount);
		count.requestFocus();
		count.getText().append("1");
		// the next key goes to the field that has the focus now, at its cursor
		EditText focused = (EditText) input.getWindow().getDecorView().findFocus();
		focused.getText().insert(focused.getSelectionStart(), "5");
		assertEquals("215", ((EditText) input.findViewById(R.id.editGoodsCount)).getText().toString());
		// 215 colas at 3.50 plus one bread at 6.00 gives 758.50, so the total follows each
		// keystroke.
		assertEquals("758.50", text(input, R.id.editTextChargeCount));
	}

	private static CheckBox note(OtherDescActivity notes, int row, int column) {
		// Notes are laid out as check boxes in a table, and row and column pick one cell.
		return (CheckBox) ((TableRow) ((TableLayout) notes.findViewById(R.id.tableLayoutOtherDesc)).getChildAt(row)).getChildAt(column);
	}

	@Test
	public void quickNotesAreAddedDeletedAndPicked() throws Exception {
		ChargeInPutActivity input = openNewCharge();
		type(input, R.id.editTextChargeDescription, "赊");
		click(input.findViewById(R.id.imageViewAddDesc));
		Intent request = shadowOf(input).getNextStartedActivity();
		OtherDescActivity notes = Robolectric.buildActivity(OtherDescActivity.class, request).setup().get();

		for (String text : new String[] { "一二三四五六七八九", "月结", "送货", "现金" }) {
			type(notes, R.id.editTextOtherDesc, text);
			click(notes.findViewById(R.id.buttonAddOtherDesc));
		}
		// Only three of the four notes are stored; the nine-character one is refused. They fill
		// two table rows, and after one is deleted a single row is left.
		assertEquals(3, new ChargeService(app).getAllDescs().size());
		note(notes, 1, 0).setChecked(true); // 现金, under 月结 送货
		click(notes.findViewById(R.id.buttonDeleteDesc));
		assertEquals(2, new ChargeService(app).getAllDescs().size());
		assertEquals(1, ((TableLayout) notes.findViewById(R.id.tableLayoutOtherDesc)).getChildCount());

		note(notes, 0, 0).setChecked(true);
		note(notes, 0, 1).setChecked(true);
		click(notes.findViewById(R.id.buttonSubmit));
		assertTrue(notes.isFinishing());
		shadowOf(input).receiveResult(request, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		// The checked notes are added after the note already typed, each separated by ";".
		assertEquals("赊;月结;送货", text(input, R.id.editTextChargeDescription));
	}

	@Test
	public void photoIsUploadedAfterSaveAndShownInDetails() throws Exception {
		ChargeInPutActivity input = openNewCharge();
		click(input.findViewById(R.id.imageViewCamera));
		click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_album));
		Intent album = shadowOf(input).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(input).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		// After a picked image the album result goes to the crop screen with the same Uri.
		assertEquals(picked, shadowOf(input).getNextStartedActivity().getData()); // to the crop screen
		// the user thinks again and takes a photo instead (the popup ignores a tap within half a second, by the wall clock)
		Thread.sleep(600);
		// The camera option is only offered when the device reports a camera.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		click(input.findViewById(R.id.imageViewCamera));
		click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_photo_graph));
		Intent camera = shadowOf(input).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(input).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(input).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop screen is given the file the camera was told to write.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		shadowOf(input).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The cropped bitmap in the crop result is what makes the cover view visible.
		assertEquals(View.VISIBLE, input.findViewById(R.id.imageChargeCover).getVisibility());

		type(input, R.id.editTextChargeCount, "20");
		submit(input);
		final JSONObject charge = backend("getusercharges", "charges").getJSONObject(0);
		assertEquals("1", charge.getString("cover"));
		final URL object = new URL(server.baseUrl() + "charge/" + charge.getString("id") + ".jpg");
		waitFor(() -> {
			try (InputStream in = object.openStream()) {
				return Arrays.equals(in.readAllBytes(), Files.readAllBytes(FileUtils.getCropFile().toPath()));
			} catch (Exception e) {
				return false;
			}
		});

		// the account's details screen downloads it (getStsToken, then the object store)
		Intent details = new Intent(app, ChargeDetailActivity.class).putExtra("chargecover", "1")
				.putExtra("chargeid", charge.getString("id"));
		final ChargeDetailActivity detail = Robolectric.buildActivity(ChargeDetailActivity.class, details).setup().get();
		final ImageView cover = (ImageView) detail.findViewById(R.id.imageViewChargeCover);
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
		// The width of 30 shows that the downloaded picture is the 30 by 20 bitmap from the crop
		// step.
		assertEquals(30, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}
}
