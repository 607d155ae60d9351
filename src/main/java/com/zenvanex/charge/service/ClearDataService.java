package com.zenvanex.charge.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvanex.charge.db.ChargeDbHelper;
import com.zenvanex.charge.sync.DataInitializer;

/**
 * Empties the local copies. DataInitializer clears a table before refilling it from the server;
 * LoginActivity clears everything of the previous user when another user logs in.
 */
public class ClearDataService {
	private Context context;
	private ChargeDbHelper dbHelper;

	public ClearDataService(Context context) {
		this.context = context;
		dbHelper = ChargeDbHelper.getInstance(context);
	}

	/**
	 * A charge's details go with it, as in DataCenterSyncClient.deleteCharge.
	 */
	public void clearCharges() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from charge");
		db.execSQL("delete from chargedetail");
	}

	public void clearPersons() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from person");
	}

	public void clearGoods() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from goods");
	}

	/**
	 * The user's customers, goods and quick notes.
	 */
	public void clearUserData() {
		clearPersons();
		clearGoods();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from desc");
	}

	/**
	 * The user's charges and their details.
	 */
	public void clearRecordData() {
		clearCharges();
	}

	/**
	 * The in-memory copies DataInitializer keeps for the statistics.
	 */
	public void clearCacheData() {
		DataInitializer.charges.clear();
		DataInitializer.persons.clear();
	}

	/**
	 * The sync uuid DataCenterSyncClient keeps under "syncuuid".
	 */
	public void clearSyncData() {
		context.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().remove("syncuuid").commit();
	}
}
