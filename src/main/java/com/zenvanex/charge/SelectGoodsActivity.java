/*
 * Reads all goods from GoodsService into goodsList and builds one text row for each. loadGoods
 * always repeats both steps together, so a row position always indexes goodsList. A tap either
 * returns the tapped goods to the caller as extras and finishes, or asks for confirmation and
 * deletes it, reloading the list on success. The mode is read once from the intent in onCreate and
 * kept in isGoodsManager.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.service.GoodsService;
import com.zenvanex.charge.utils.ActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's goods. Opened for a result by ChargeInPutActivity, a tap returns the goods with
 * resultCode 200; opened with "isGoodsManager" true (GoodsFragment), a tap deletes the goods.
 */
public class SelectGoodsActivity extends ActionBarActivity {
	private ListView listView;
	private List<Goods> goodsList;
	private boolean isGoodsManager;

	private void loadGoods() {
		goodsList = new GoodsService(this).getAllGoods();
		List<String> rows = new ArrayList<String>();
		for (Goods goods : goodsList) {
			// Fields are shown as stored, without number formatting: goods Rice, factor 10,
			// standard A, price 3.5, unit bag shows as Rice  10  A  3.5元/bag.
			rows.add(goods.getName() + "  " + goods.getFactor() + "  " + goods.getStandard() + "  " + goods.getPrice()
					+ "元/" + goods.getUnit());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_goods);
		// False when the extra is absent, so a plain start selects goods.
		isGoodsManager = getIntent().getBooleanExtra("isGoodsManager", false);
		if (isGoodsManager) {
			setTitle("商品管理—点击商品删除");
		}
		listView = (ListView) findViewById(R.id.listViewGoods);
		loadGoods();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Final so the dialog callback below deletes the goods that was tapped, even if
				// goodsList is replaced in the meantime.
				final Goods goods = goodsList.get(position);
				if (!isGoodsManager) {
					// ChargeInPutActivity.onActivityResult reads these extras for resultCode 200.
					Intent data = new Intent();
					data.putExtra("goodsid", goods.getGoodsId());
					data.putExtra("name", goods.getName());
					data.putExtra("factor", goods.getFactor());
					data.putExtra("standard", goods.getStandard());
					data.putExtra("unit", goods.getUnit());
					data.putExtra("price", goods.getPrice());
					// setResult must come before finish, or the caller receives RESULT_CANCELED
					// and no data.
					setResult(200, data);
					finish();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectGoodsActivity.this);
				builder.setTitle("提示");
				builder.setMessage("请确认删除商品：" + goods.getName());
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// GoodsService delivers this callback on the main thread.
						new GoodsService(SelectGoodsActivity.this).deleteGoods(goods, new ActionCallback() {
							@Override
							public void onSuccess() {
								// Reloading reads the whole table again rather than removing one
								// row, so goodsList and the adapter stay in step.
								loadGoods();
							}

							@Override
							public void onFailure() {
								// On failure the list is left as it was.
								Toast.makeText(SelectGoodsActivity.this, "商品删除失败，请重新尝试", Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
