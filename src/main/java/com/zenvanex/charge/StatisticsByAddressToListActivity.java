/*
 * Lists per-address charge totals, one row per address with its amount, and opens that address's
 * charges when a row is tapped. When AppConfig.enableSync is set, onCreate runs
 * DataInitializer.syncCharges on a background thread behind a modal dialog; the thread clears the
 * flag and posts the dialog to handler, which closes it and calls loadCharges. Otherwise
 * loadCharges runs at once. loadCharges reads ChargeService.getAddressTotals and wraps the list in
 * a new ChargeListAdapter, whose rows show each entry's getPassword value as the address and its
 * getPhone value as the amount.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvanex.charge.model.LoginCredentials;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.text.DecimalFormat;
import java.util.List;

public class StatisticsByAddressToListActivity extends ActionBarActivity {
	private ListView listView;
	private DecimalFormat moneyFormat;
	private static final String statisticsTag = "StatisticsByDate";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the by-date layout, list and row views to show the address totals.
		setContentView(R.layout.activity_statistics_by_date);
		moneyFormat = new DecimalFormat("#0.00");
		listView = (ListView) this.findViewById(R.id.listViewDateCharge);
		// Read on every onCreate, recreation included; the flag stays set until the sync thread
		// clears it.
		if (AppConfig.enableSync) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("刷新数据");
			progressDialog.setMessage("正在刷新数据,请不要操作！\n同步完成会自动消失！\n大约需要30-60秒完成！");
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					DataInitializer dataInitializer = new DataInitializer(
							StatisticsByAddressToListActivity.this,
							((ChargeApplication) getApplication()).getCurrentUser());
					dataInitializer.syncCharges();
					AppConfig.enableSync = false;
					Message message = new Message();
					message.obj = progressDialog;
					// obj carries the dialog so the handler's non-null check accepts this message.
					handler.sendMessage(message);
				}
			}).start();
		} else {
			this.loadCharges();
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * Created with the activity on the main thread, so loadCharges may set the adapter from here.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			ProgressDialog progressDialog = (ProgressDialog) msg.obj;
			if (progressDialog != null) {
				progressDialog.cancel();
				// The list is filled only after the sync returns, so it shows the freshly synced
				// totals.
				loadCharges();
			}

			return false;
		}
	});

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.charge, menu);
		return true;
	}

	/**
	 * Rows map one to one onto the list's positions.
	 */
	public final class ChargeListAdapter extends BaseAdapter {

		private List<LoginCredentials> charges;

		public ChargeListAdapter(List<LoginCredentials> charges) {
			this.charges = charges;
		}

		public List<LoginCredentials> getCharges() {
			return charges;
		}

		public void setCharges(List<LoginCredentials> charges) {
			this.charges = charges;
		}

		public int getCount() {
			return charges.size();
		}

		/**
		 * Returns the position, boxed, as the item; getView reads the entry from charges itself.
		 */
		public Object getItem(int position) {
			charges.get(position);
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final LoginCredentials charge = charges.get(position);
			// Recycled row views are reused and only a missing one is inflated, so each field
			// below must be set on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						StatisticsByAddressToListActivity.this).inflate(
						R.layout.statistic_charge_date_item_view, null);
			}

			TextView chargeid = (TextView) convertView
					.findViewById(R.id.chargeid);
			TextView personid = (TextView) convertView
					.findViewById(R.id.personid);
			TextView textViewDate = (TextView) convertView
					.findViewById(R.id.textViewDate);
			TextView textViewMoney = (TextView) convertView
					.findViewById(R.id.textViewMoney);

			textViewDate.setText(charge.getPassword());

			// A null or empty amount shows as 0.00; otherwise the string is parsed, e.g. "12.5"
			// shows "12.50", and a non-numeric string throws.
			String money = "0.00";
			if (TextUtils.isEmpty(charge.getPhone()))
				money = "0.00";
			else
				money = charge.getPhone();
			textViewMoney
					.setText(moneyFormat.format(Double.parseDouble(money)));
			// The listener is set on every bind, so a recycled row opens the address it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// 查看该地址的账目
					Intent intent = new Intent(v.getContext(),
							SelectChargeByAddressActivity.class);
					// The row's address text is passed under the "address" extra.
					intent.putExtra("address", charge.getPassword());
					v.getContext().startActivity(intent);
				}
			});
			return convertView;
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Settings and share both share the app; home closes the screen and consumes the event.
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		} else if (id == android.R.id.home) {
			this.finish();
			return true;
		} else if (id == R.id.action_share) {
			ChargeUtils.shareApp(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from onCreate or from handler after a sync; queries the totals again each time and
	 * replaces the adapter.
	 */
	private void loadCharges() {
		ChargeService chargeService = new ChargeService(this);

		List<LoginCredentials> addressTotals = chargeService.getAddressTotals();
		ChargeListAdapter adapter = new ChargeListAdapter(addressTotals);
		listView.setAdapter(adapter);
	}

}
