/*
 * Reads and writes the user's customers in the local person table, turning each row into an
 * AreaEntry through readPerson. savePerson, getAllPersons and getPerson run on the caller's
 * thread. deletePersons starts its own thread, lets DataCenterSyncClient delete the customers,
 * then re-reads each id with getPerson to decide the outcome.
 */
package com.zenvanex.charge.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.db.ChargeDbHelper;
import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's customers in the local person table. AreaEntry carries a person: code=id,
 * nameCn=name, nameEn=phone, parentCode=address.
 */
public class PersonService {
	protected static final String TAG = "PersonService";

	private Context context;
	private ChargeDbHelper dbHelper;

	public PersonService(Context context) {
		this.context = context;
		dbHelper = ChargeDbHelper.getInstance(context);
	}

	/**
	 * Inserts one row built from the four AreaEntry fields, in the field-to-column mapping the
	 * class comment gives.
	 */
	public void savePerson(AreaEntry person) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into person(personid,name,phone,address) values(?,?,?,?)",
				new Object[]{person.getCode(), person.getNameCn(), person.getNameEn(), person.getParentCode()});
	}

	public List<AreaEntry> getAllPersons() {
		List<AreaEntry> persons = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// An empty table gives an empty list; each row goes through readPerson.
		Cursor cursor = db.rawQuery("select * from person", new String[]{});
		while (cursor.moveToNext()) {
			persons.add(readPerson(cursor));
		}
		cursor.close();
		return persons;
	}

	/**
	 * null when the person is not in the local table.
	 */
	public AreaEntry getPerson(String personId) {
		AreaEntry person = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The id is a bound parameter; if several rows shared it, only the first one read is
		// returned.
		Cursor cursor = db.rawQuery("select * from person where personid=?", new String[]{personId});
		if (cursor.moveToNext()) {
			person = readPerson(cursor);
		}
		cursor.close();
		return person;
	}

	/**
	 * DataCenterSyncClient.deletePersons deletes on the server and, when the server agrees, from
	 * the local table. A person still in the local table afterwards means failure. The callback
	 * runs on the worker thread.
	 */
	public void deletePersons(final List<String> personIds, final ActionCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
					DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication) context.getApplicationContext()).getCurrentUser());
					// Its return value is ignored; the loop below judges the outcome from the
					// local table. An exception here skips the loop and reports failure.
					client.deletePersons(personIds);
					result = true;
					// Example: for ids [a, b] with b still stored, result goes true, then false on
					// b, and stays false. An empty list reports success without reading anything.
					for (String personId : personIds) {
						if (getPerson(personId) != null) {
							result = false;
						}
					}
				} catch (Exception ex) {
					// Only logged; result is false at this point if the exception came from the
					// client, or from getPerson before the loop ended.
					Log.d(TAG, "deletePersons " + ex.getMessage());
				}
				if (callback != null) {
					if (result) {
						callback.onSuccess();
					} else {
						callback.onFailure();
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the row the cursor is on; the caller moves and closes the cursor.
	 */
	private AreaEntry readPerson(Cursor cursor) {
		AreaEntry person = new AreaEntry();
		person.setCode(cursor.getString(cursor.getColumnIndex("personid")));
		person.setNameCn(cursor.getString(cursor.getColumnIndex("name")));
		person.setNameEn(cursor.getString(cursor.getColumnIndex("phone")));
		person.setParentCode(cursor.getString(cursor.getColumnIndex("address")));
		return person;
	}
}
