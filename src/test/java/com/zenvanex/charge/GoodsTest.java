/*
 * Checks that goods entered on MainActivity's goods tab reach both the backend and the local
 * GoodsService store, and that deleting one in SelectGoodsActivity removes it from both.
 * backendGoods and localGoods reduce each store to "name price" strings, so both can be compared
 * with one expected list.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.service.GoodsService;

/** Goods added on MainActivity's goods tab, then managed in SelectGoodsActivity (picking: ChargeInPutActivityTest). */
public class GoodsTest extends AppTestCase {

	private static void click(View view) {
		view.performClick();
		// Drains the main looper, so the dialogs and toasts the click raised exist before the next
		// line reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(MainActivity main, String... values) {
		// Field order is name, factor, standard, unit, price; values needs at least five entries.
		int[] ids = { R.id.editTextInputGoodsName, R.id.editTextTextInputGoodsFactor, R.id.editTextTextInputGoodsStandard,
				R.id.editTextTextInputGoodsUnit, R.id.editTextTextInputGoodsPrice };
		for (int i = 0; i < ids.length; i++) {
			((EditText) main.findViewById(ids[i])).setText(values[i]);
		}
	}

	private List<String> backendGoods(String userId) throws Exception {
		JSONArray goods = post("Charge/GoodsCenterController?action=getusergoods", new JSONObject().put("userid", userId))
				.getJSONArray("goodses");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < goods.length(); i++) {
			// The price comes back formatted: "3.5" entered is listed as "3.50".
			names.add(goods.getJSONObject(i).getString("name") + " " + goods.getJSONObject(i).getString("price"));
		}
		return names;
	}

	private List<String> localGoods() {
		List<String> names = new ArrayList<>();
		for (Goods goods : new GoodsService(app).getAllGoods()) {
			names.add(goods.getName() + " " + goods.getPrice());
		}
		return names;
	}

	@Test
	public void goodsAreAddedOnTheGoodsTabAndDeletedInTheManager() throws Exception {
		String userId = signIn("13800000031");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.listViewPersons)).getAdapter() != null);

		// A price that is not a number is refused with a toast before any confirm dialog opens.
		fill(main, "可乐", "可口", "330ml", "瓶", "三元");
		click(main.findViewById(R.id.buttonSaveGoods));
		assertEquals("商品零售单价格式不正确", ShadowToast.getTextOfLatestToast());
		for (String[] goods : new String[][] { { "可乐", "可口", "330ml", "瓶", "3.5" }, { "薯片", "乐事", "70g", "袋", "6" } }) {
			fill(main, goods);
			click(main.findViewById(R.id.buttonSaveGoods));
			click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
			waitFor(() -> "新商品保存成功".equals(ShadowToast.getTextOfLatestToast()));
			// The reset makes the next round wait for its own success toast.
			ShadowToast.reset();
			assertEquals("", ((EditText) main.findViewById(R.id.editTextInputGoodsName)).getText().toString());
		}
		assertEquals(Arrays.asList("可乐 3.50", "薯片 6.00"), backendGoods(userId));
		assertEquals(Arrays.asList("可乐 3.50", "薯片 6.00"), localGoods());

		click(main.findViewById(R.id.imageViewGoodsManager));
		Intent manage = shadowOf(main).getNextStartedActivity();
		SelectGoodsActivity manager = Robolectric.buildActivity(SelectGoodsActivity.class, manage).setup().get();
		final ListView list = (ListView) manager.findViewById(R.id.listViewGoods);
		assertEquals(2, list.getAdapter().getCount());
		// Tapping row 0 asks to delete that goods item; the positive button confirms the deletion.
		list.performItemClick(null, 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("薯片 6.00"), backendGoods(userId));
		assertEquals(Arrays.asList("薯片 6.00"), localGoods());
	}
}
