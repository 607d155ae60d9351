/*
 * Shows the signed-in user's points history. onCreate reads the phone from ChargeApplication and,
 * if it is non-empty, shows a blocking progress dialog and calls DebtService.queryPointsRecords.
 * On success the callback stores the list in records and posts the dialog to loadedHandler, which
 * cancels it and binds a PointsRecordAdapter. On failure it posts to errorHandler, which only
 * cancels the dialog. Each row shows an Address whose fields carry the record: zip code as the
 * time, city as the type key and province as the points.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvanex.charge.model.Address;
import com.zenvanex.charge.service.DebtService;
import com.zenvanex.charge.utils.AccountListCallback;
import com.zenvanex.charge.utils.ChargeUtils;

import java.util.List;

public class VipPointsRecordActivity extends ActionBarActivity {
	private ListView listView;
	/**
	 * Written by the success callback and read by loadedHandler. The message carries only the
	 * dialog, so this field must be set before sendMessage.
	 */
	private List<Address> records;
	private DebtService debtService;

	/**
	 * Both handlers are created along with the activity, so UI work happens on that thread
	 * wherever DebtService calls back from.
	 */
	private Handler loadedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ProgressDialog dialog = (ProgressDialog) msg.obj;
			dialog.cancel();

			PointsRecordAdapter pointsRecordAdapter = new PointsRecordAdapter(records);
			listView.setAdapter(pointsRecordAdapter);
			return false;
		}
	});

	/**
	 * On failure no adapter is set and no message is shown; the list simply stays empty.
	 */
	private Handler errorHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ProgressDialog dialog = (ProgressDialog) msg.obj;
			dialog.cancel();
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_points_record);

		listView = (ListView) findViewById(R.id.listViewVipPointsRecordDetail);
		ChargeApplication chargeApplication = (ChargeApplication) getApplicationContext();
		String tel = chargeApplication.getPhone();
		// "".endsWith(tel) is true only when tel is empty. An empty phone therefore skips the
		// query and leaves the list blank.
		if (!"".endsWith(tel)) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("正在查询请稍后");
			progressDialog.setMessage("正在查询和您有关的往来账目，请稍后马上就好");
			progressDialog.setCancelable(false);
			progressDialog.show();

			debtService = new DebtService(this);
			// Only the callback is passed; the phone read above is used just for the check.
			debtService.queryPointsRecords(new AccountListCallback() {
				@Override
				public void onSuccess(List<Address> records) {
					// Assigned before the message is posted, so loadedHandler sees the new list.
					VipPointsRecordActivity.this.records = records;
					Message message = new Message();
					message.obj = progressDialog;
					loadedHandler.sendMessage(message);
				}

				@Override
				public void onFailure() {
					Message message = new Message();
					message.obj = progressDialog;
					errorHandler.sendMessage(message);
				}
			});
		}
		// The action bar is set up whether or not the query was started.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * action_settings shares the app and consumes the event. home finishes the activity and then
	 * falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public final class PointsRecordAdapter extends BaseAdapter {
		private List<Address> records;

		public PointsRecordAdapter(List<Address> records) {
			super();
			this.records = records;
		}

		public List<Address> getRecords() {
			return records;
		}

		public void setRecords(List<Address> records) {
			this.records = records;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row view is inflated only when none is recycled. Its subviews are looked up
			// again on every bind because no holder is cached.
			Address address = records.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(VipPointsRecordActivity.this).inflate(R.layout.points_detail_item_view, null);
			}
			TextView timeView = (TextView) convertView.findViewById(R.id.textViewTime);
			TextView typeView = (TextView) convertView.findViewById(R.id.textViewType);
			TextView pointsView = (TextView) convertView.findViewById(R.id.textViewPoints);
			timeView.setText(address.getZipCode());
			String type;
			// getCity holds a type key, and each known key maps to a fixed label; for example
			// "sku2" shows 充值300分. Any unlisted key, or null, falls through to 其他.
			if ("QQ".equals(address.getCity())) {
				type = "分享给QQ好友";
			} else if ("share".equals(address.getCity())) {
				type = "分享本软件";
			} else if ("QZone".equals(address.getCity())) {
				type = "分享到QQ空间";
			} else if ("Wechat".equals(address.getCity())) {
				type = "分享给微信好友";
			} else if ("WechatMoments".equals(address.getCity())) {
				type = "分享到朋友圈";
			} else if ("recommend".equals(address.getCity())) {
				type = "推荐好友注册";
			} else if ("feedback".equals(address.getCity())) {
				type = "反馈有效意见";
			} else if ("consumepoints".equals(address.getCity())) {
				type = "月度积分消费";
			} else if ("appstore".equals(address.getCity())) {
				type = "应用商店好评";
			} else if ("particular".equals(address.getCity())) {
				type = "特殊奖励";
			} else if ("encourage".equals(address.getCity())) {
				type = "特殊鼓励";
			} else if ("wxrecommend".equals(address.getCity())) {
				type = "新用户注册";
			} else if ("sku1".equals(address.getCity())) {
				type = "充值100分";
			} else if ("sku2".equals(address.getCity())) {
				type = "充值300分";
			} else if ("sku3".equals(address.getCity())) {
				type = "充值600分";
			} else if ("sku4".equals(address.getCity())) {
				type = "充值1200分";
			} else if ("deduct".equals(address.getCity())) {
				type = "扣减200分";
			} else if ("transfer".equals(address.getCity())) {
				type = "积分转让";
			} else if ("accept".equals(address.getCity())) {
				type = "接收转让";
			} else {
				type = "其他";
			}
			typeView.setText(type);
			// Province holds the points value, so "50" is displayed as "50 分".
			pointsView.setText(address.getProvince() + " 分");
			return convertView;
		}
	}
}
