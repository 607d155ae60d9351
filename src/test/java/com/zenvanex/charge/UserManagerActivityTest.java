/*
 * Tests deleting customers on the customer-management screen. Three customers are registered at
 * the backend and saved locally, and the screen must list all three. Pressing delete with nothing
 * checked only asks for a choice. After the first and third rows are checked and the deletion is
 * confirmed, a success dialog appears. Only 李四 must then remain in the list, in PersonService and
 * in the backend's getuserperson answer.
 */
package com.zenvanex.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.sync.DataCenterSyncClient;

public class UserManagerActivityTest extends AppTestCase {

	@Test
	public void deletesTheCheckedCustomersAtTheBackendAndLocally() throws Exception {
		String user = signIn("13800000018");
		PersonService persons = new PersonService(app);
		for (String name : new String[] { "张三", "李四", "王五" }) {
			// Ids are "id" plus the name, which the local and backend checks below look up.
			AreaEntry person = new AreaEntry("id" + name, name, "", "东街");
			new DataCenterSyncClient(app, user).syncPersons(Collections.singletonList(person), "insert");
			persons.savePerson(person);
		}
		UserManagerActivity activity = Robolectric.buildActivity(UserManagerActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listViewPerson);
		// The list is filled asynchronously, so the test waits until all three rows exist.
		waitFor(() -> list.getChildCount() == 3);

		// nothing checked: asked to choose
		activity.findViewById(R.id.buttonDeleteSelectUser).performClick();
		assertEquals("请选择需要删除的用户", dialogTitle());

		// Rows 0 and 2 are checked, leaving 李四, the middle row, as the assertions below expect.
		list.getChildAt(0).findViewById(R.id.checkBoxSelectUser).performClick();
		list.getChildAt(2).findViewById(R.id.checkBoxSelectUser).performClick();
		activity.findViewById(R.id.buttonDeleteSelectUser).performClick();
		// The positive button confirms the deletion. The success dialog comes only after the
		// backend and local deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除用户成功".equals(dialogTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the success dialog is dismissed, idling runs any queued main-thread work so that
		// the adapter count below reflects the deletion.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", ((AreaEntry) list.getAdapter().getItem(0)).getNameCn());
		assertNull(persons.getPerson("id张三"));
		JSONArray left = post("Charge/InitialDataCenterController?action=getuserperson",
				new JSONObject().put("userid", user)).getJSONArray("persons");
		assertEquals(1, left.length());
		assertEquals("id李四", left.getJSONObject(0).getString("id"));
	}

	/**
	 * Gives null while no AlertDialog has been shown, so waitFor can poll it safely.
	 * String.valueOf turns the CharSequence title into a String for comparison.
	 */
	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}
}
