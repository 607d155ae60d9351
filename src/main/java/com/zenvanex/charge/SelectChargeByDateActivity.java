/*
 * Lists one row for each charge that ChargeService.getChargesByTime returns for the date extra, in
 * the order returned, with that date in the title. All of it is read once in onCreate, and the up
 * button finishes the activity.
 */
package com.zenvanex.charge;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.service.ChargeService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The unpaid charges of the day in the "dafaultDate" extra, opened from StatisticsByDateActivity.
 */
public class SelectChargeByDateActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_charge_by_date);
		// A missing extra leaves date null; it is still passed on unchanged and shown in the
		// title.
		String date = getIntent().getStringExtra("dafaultDate");
		setTitle(date + " 账目如下");
		DecimalFormat moneyFormat = new DecimalFormat("#0.00");
		List<String> rows = new ArrayList<String>();
		// getChargesByTime carries the person's name, the money and the note.
		for (ChargeOrder order : new ChargeService(this).getChargesByTime(date)) {
			// A charge of 7.5 with the note rice becomes the name, four spaces, 7.50元, four spaces
			// and rice. getMoney must hold text Double.parseDouble accepts, or onCreate throws
			// NumberFormatException.
			rows.add(order.getPersonName() + "    " + moneyFormat.format(Double.parseDouble(order.getMoney())) + "元    "
					+ order.getDesc());
		}
		((ListView) findViewById(R.id.listViewCharges))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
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
