/*
 * Keeps the goods catalogue in the local goods table and pushes user changes to the server through
 * DataCenterSyncClient. saveGoods and getAllGoods only touch the database, on the caller's thread.
 * addGoods and deleteGoods each start a new thread and call the server first. The local table
 * changes only after that call returns without throwing; for addGoods, the sync must also answer
 * true. The database helper is the one state every method shares.
 */
package com.zenvanex.charge.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.db.ChargeDbHelper;
import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The goods catalogue in the local goods table; goodstype keeps where a row came from ("user" for
 * the user's own goods, otherwise the goods type it was downloaded for).
 */
public class GoodsService {
	protected static final String TAG = "GoodsService";

	private Context context;
	/**
	 * The helper ChargeDbHelper.getInstance gives for this context; every read and write in this
	 * class goes through it.
	 */
	private ChargeDbHelper dbHelper;

	public GoodsService(Context context) {
		this.context = context;
		dbHelper = ChargeDbHelper.getInstance(context);
	}

	/**
	 * Plain insert of all seven columns. source fills goodstype, for example "user" when addGoods
	 * calls it after a successful sync.
	 */
	public void saveGoods(Goods goods, String source) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into goods(goodsid,name,factor,standard,unit,price,goodstype) values(?,?,?,?,?,?,?)",
				new Object[]{goods.getGoodsId(), goods.getName(), goods.getFactor(), goods.getStandard(),
						goods.getUnit(), goods.getPrice(), source});
	}

	/**
	 * Reads every row, whatever its goodstype, into new Goods objects; goodstype itself is not
	 * copied onto them. An empty table gives an empty list, not null.
	 */
	public List<Goods> getAllGoods() {
		List<Goods> goodsList = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from goods", new String[]{});
		while (cursor.moveToNext()) {
			Goods goods = new Goods();
			goods.setGoodsId(cursor.getString(cursor.getColumnIndex("goodsid")));
			goods.setName(cursor.getString(cursor.getColumnIndex("name")));
			goods.setFactor(cursor.getString(cursor.getColumnIndex("factor")));
			goods.setStandard(cursor.getString(cursor.getColumnIndex("standard")));
			goods.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
			goods.setPrice(cursor.getString(cursor.getColumnIndex("price")));
			goodsList.add(goods);
		}
		cursor.close();
		return goodsList;
	}

	/**
	 * Gives the goods a new id, sends it to the server and, on success, keeps it as the user's
	 * goods. The callback runs on the worker thread.
	 */
	public void addGoods(final Goods goods, final ActionCallback callback) {
		// The server call and the insert block, so they run off the caller's thread; no reference
		// to the thread is kept.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
					// The id is set on the caller's own Goods object before the sync, so it keeps
					// the new id even when the sync fails.
					goods.setGoodsId(ChargeUtils.generateId());
					List<Goods> goodsList = new ArrayList<>();
					goodsList.add(goods);
					// The client is built for the user the application object reports as signed in
					// at this moment.
					DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication) context.getApplicationContext()).getCurrentUser());
					// The server gets a one-item list with the "insert" action, and only a true
					// answer leads to the local insert.
					result = client.syncGoodses(goodsList, "insert");
					if (result) {
						saveGoods(goods, "user");
					}
				} catch (Exception ex) {
					// Any exception from id, client, sync or insert is only logged. The callback
					// then reports whatever result already holds: false unless the sync had
					// returned true.
					Log.d(TAG, "addGoods " + ex.getMessage());
				}
				// A null callback is allowed; the work still runs and the outcome is just not
				// reported.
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
	 * Deletes the goods on the server, then the local row. The callback is delivered on the main
	 * thread.
	 */
	public void deleteGoods(final Goods goods, final ActionCallback callback) {
		// Built on the caller's thread but bound to the main looper, so the posted report runs on
		// the UI thread whichever thread called deleteGoods.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
					DataCenterSyncClient client = new DataCenterSyncClient(context, ((ChargeApplication) context.getApplicationContext()).getCurrentUser());
					// Server first: if this call throws, the local delete is skipped and result
					// stays false. Its return value is not looked at.
					client.deleteGoods(goods.getGoodsId());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// Matches by goodsid; zero matching rows is not an error, so success is still
					// reported.
					db.execSQL("delete from goods where goodsid=?", new Object[]{goods.getGoodsId()});
					result = true;
				} catch (Exception ex) {
					Log.d(TAG, "deleteGoods " + ex.getMessage());
				}
				// Copied into a final local so the Runnable posted below can read it.
				final boolean success = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							if (success) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						}
					}
				});
			}
		}).start();
	}
}
