/*
 * Builds one row for each locally stored person whose address equals the address extra, with that
 * person's unpaid total from ChargeService formatted to two decimals. The address is used as the
 * title. Everything is read once in onCreate, so the list does not change while the screen stays
 * open, and the up button finishes it.
 */
package com.zenvanex.charge;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.PersonService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The customers at the address in the "address" extra with their unpaid totals, opened from
 * StatisticsByAddressToListActivity.
 */
public class SelectChargeByAddressActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_charge_by_address);
		String address = getIntent().getStringExtra("address");
		setTitle(address);
		ChargeService chargeService = new ChargeService(this);
		DecimalFormat moneyFormat = new DecimalFormat("#0.00");
		List<String> rows = new ArrayList<String>();
		// A person's address is held in parentCode, its id in code and its name in nameCn.
		for (AreaEntry person : new PersonService(this).getAllPersons()) {
			// The match is exact and case-sensitive. A missing extra makes address null,
			// equals(null) is false, and the list is empty.
			if (person.getParentCode().equals(address)) {
				// A total of 8 shows as the name, four spaces, 8.00 and 元.
				rows.add(person.getNameCn() + "    "
						+ moneyFormat.format(Double.parseDouble(chargeService.getUnpaidTotal(person.getCode()))) + "元");
			}
		}
		((ListView) findViewById(R.id.listViewPersons))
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
