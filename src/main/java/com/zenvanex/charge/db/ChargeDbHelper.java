package com.zenvanex.charge.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local copy of the user's charges, charge details, persons, quick notes and goods.
 * ispay and isconfirm start as "false": the readers ask for ispay="false" and compare isconfirm
 * with "true"/"false", while some inserts leave those columns out.
 */
public class ChargeDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "charge.db";
	private static final int DB_VERSION = 1;

	private static ChargeDbHelper instance;
	private Context appContext;

	private ChargeDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.appContext = context;
	}

	/**
	 * One helper per application; a new application (as each Robolectric test has) gets its own.
	 */
	public static synchronized ChargeDbHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			instance = new ChargeDbHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table charge(chargeid text, personid text, money text, desc text, time text, " +
				"paytime text, ispay text default 'false', isconfirm text default 'false', cover text)");
		db.execSQL("create table chargedetail(detailid text, chargeid text, goodsid text, goodsname text, " +
				"goodsfactor text, goodsstandard text, goodsunit text, goodsprice text, goodsamount integer)");
		db.execSQL("create table person(personid text, name text, phone text, address text, chargetime text)");
		db.execSQL("create table desc(descid text, desc text)");
		db.execSQL("create table goods(goodsid text, name text, factor text, standard text, unit text, " +
				"price text, goodstype text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
