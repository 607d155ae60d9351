/*
 * Shows a debt charge's line items from the parcelable list "chargeDetailes" in the intent extras.
 * It works like ChargeDetailActivity but has no cover image, inflates the "charge" options menu,
 * and shows line totals without a label. Its GoodsAdapter formats prices with "#0.00" and computes
 * each total as quantity times unit price.
 */
package com.zenvanex.charge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.utils.ChargeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DebtChargeDetailActivity extends ActionBarActivity {

	private ListView goodsList;
	private DecimalFormat priceFormat;
	protected ActionBar actionBar;
	
	/**
	 * Turns on the back arrow in the action bar. Pressing it arrives in onOptionsItemSelected as
	 * android.R.id.home.
	 */
	private void initActionBar() {
		actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debt_charge_detail);
		priceFormat = new DecimalFormat("#0.00");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Unlike ChargeDetailActivity, the adapter is attached whenever extras exist, whatever the
		// list's size, so an empty list gives an empty ListView.
		if(bundle != null){
			ArrayList<ListItem> chargeDetailes = bundle.getParcelableArrayList("chargeDetailes");
			goodsList = (ListView)findViewById(R.id.listViewChargeGoodsDetail);
			GoodsAdapter goodsAdapter = new GoodsAdapter(chargeDetailes);
			goodsList.setAdapter(goodsAdapter);
		}
		
		initActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.charge, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}else if(id == android.R.id.home){
			// Closes the screen, then falls through to the superclass handler.
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Renders the list it is given as-is, with row position as the item id.
	 */
	public final class GoodsAdapter extends BaseAdapter{
		private List<ListItem> items;
		
		public GoodsAdapter(List<ListItem> items) {
			this.items = items;
		}
		
		public List<ListItem> getItems() {
			return items;
		}

		public void setItems(List<ListItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = items.get(position);
			if(convertView == null){
				convertView = LayoutInflater.from(DebtChargeDetailActivity.this).inflate(R.layout.charge_detail_item_view, null);
			}
			TextView id = (TextView)convertView.findViewById(R.id.detailid);
			TextView name = (TextView)convertView.findViewById(R.id.textViewGoodsName);
			TextView amount = (TextView)convertView.findViewById(R.id.textViewGoodsAmount);
			TextView price = (TextView)convertView.findViewById(R.id.textViewGoodsPrice);
			TextView result = (TextView)convertView.findViewById(R.id.textViewGoodsPriceResult);
			id.setText(String.valueOf(item.getTitle()));
			name.setText(item.getName());
			amount.setText(String.valueOf(item.getLevel()));
			price.setText(priceFormat.format(Double.parseDouble(item.getPrice())));
			// The total has no label here. For example, level 2 and price "1.25" give "2.50".
			result.setText(priceFormat.format((item.getLevel() * Double.valueOf(item.getPrice()))));
			return convertView;
		}
		
	}
}
