/*
 * Shows per-address charge totals as a pie chart, syncing the data from the server first when
 * asked to. If AppConfig.enableSync is set on a fresh start, onCreate shows a modal dialog and
 * runs DataInitializer.syncCharges on a background thread; that thread clears the flag and posts
 * the dialog to handler, which closes it and adds the chart fragment. Otherwise the fragment is
 * added directly. PlaceholderFragment reads ChargeService.getAddressTotals, uses each entry's
 * getPassword value as the address label and its getPhone value as the amount, draws one slice per
 * entry and shows the sum above the chart.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanex.charge.model.LoginCredentials;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import chart.support.common.util.ChartColors;
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.PieChartView;

public class StatisticsByAddressActivity extends ActionBarActivity {

	protected ActionBar actionBar;
	/**
	 * Set only when a sync starts, so onDestroy can dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics_by_address);

		// AppConfig.enableSync is shared by the whole process. The first screen that sees it set
		// runs the sync and clears it, so later openings go straight to the chart. A screen
		// recreated during the sync starts no second one.
		if (AppConfig.enableSync && savedInstanceState == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("刷新数据");
			progressDialog.setMessage("正在刷新数据,请不要操作！\n同步完成会自动消失！\n大约需要30-60秒完成！");
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					DataInitializer dataInitializer = new DataInitializer(StatisticsByAddressActivity.this,
							((ChargeApplication) getApplication()).getCurrentUser());
					dataInitializer.syncCharges();
					// Cleared only after syncCharges returns; a screen opened while it runs still
					// sees the flag set.
					AppConfig.enableSync = false;
					Message message = new Message();
					message.obj = progressDialog;
					// obj carries the dialog so the handler's non-null check accepts this message.
					handler.sendMessage(message);
				}
			}).start();
		} else {
			// After recreation the FragmentManager restores the existing chart fragment into the
			// container, so a new one is added only when the container is empty.
			if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment())
						.commit();
			}
		}
		this.initActionBar();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its window when the screen is destroyed
		// during a sync.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initActionBar() {
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.charge, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		} else if (id == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A fragment containing a pie chart.
	 */
	public static class PlaceholderFragment extends Fragment {

		private PieChartData pieChartData;
		private PieChartView pieChartView;

		/**
		 * Two decimals and at least one integer digit, e.g. 5 gives "5.00" and 0.5 gives "0.50".
		 */
		private DecimalFormat moneyFormat = new DecimalFormat("#0.00");
		// 以饼状图形式显示按照地址统计流水
		private boolean labelsEnabled = true;
		private boolean hasLabelsOutside = false;
		private boolean hasCenterCircle = false;
		private boolean showPieTitle = false;
		private boolean showPieSubtitle = false;;
		private boolean largeSliceSpacing = false;
		private boolean highlightFirstSlice = false;
		private boolean hasLabelsOnlyForSelected = false;;
		private TextView totalMoneyView;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// Lets the fragment take part in the activity's options menu.
			setHasOptionsMenu(true);
			View rootView = inflater.inflate(R.layout.fragment_pie_chart, container, false);
			totalMoneyView = (TextView) rootView.findViewById(R.id.textViewStatisticAllMoney);
			pieChartView = (PieChartView) rootView.findViewById(R.id.chart);
			pieChartView.setOnValueTouchListener(new ChartValueTouchListener());
			// The chart is built once per view creation from the totals stored at that moment.
			updatePieChart();
			return rootView;
		}

		private void updatePieChart() {
			ChargeService chargeService = new ChargeService(this.getActivity());
			List<SliceValue> values = new ArrayList<SliceValue>();
			List<LoginCredentials> addressTotals = chargeService.getAddressTotals();
			// 按照地址显示总数
			double totalMoney = 0.0d;
			int index = 0;
			for (LoginCredentials addressTotal : addressTotals) {
				// The amount is the getPhone string parsed as a number; a value that does not
				// parse throws and the chart is not built.
				double money = Double.valueOf(addressTotal.getPhone());
				// Summed as a double for the total line, while the slice size uses a float parsed
				// from the same string.
				totalMoney += money;
				// index % 12 keeps pickColor's argument in 0..11, so the 13th address gets the
				// same colour as the first.
				SliceValue item = new SliceValue(Float.valueOf(addressTotal.getPhone()),
						ChartColors.pickColor(index % 12));
				// Label is address, colon, two-decimal amount, e.g. "Main St:12.50";
				// onValueSelected splits on that colon.
				item.setLabel((addressTotal.getPassword() + ":" + moneyFormat.format(money)).toCharArray());
				if (largeSliceSpacing) {
					item.setSliceSpacing(24);// 切片间隔
				}
				// Index 0 is the first entry in the order getAddressTotals returns.
				if (highlightFirstSlice && index == 0) {
					item.setSliceSpacing(32);
				}
				index++;
				values.add(item);
			}
			// E.g. totals 12.5 and 7.25 show "总金额:19.75元"; no addresses shows 0.00.
			totalMoneyView.setText("总金额:"+moneyFormat.format(totalMoney)+"元");
			pieChartData = new PieChartData(values);
			pieChartData.setHasLabels(labelsEnabled);// 显示标识符号
			pieChartData.setHasLabelsOnlyForSelected(hasLabelsOnlyForSelected);
			pieChartData.setHasLabelsOutside(hasLabelsOutside);
			pieChartData.setHasCenterCircle(hasCenterCircle);
			if (showPieTitle) {
				pieChartData.setCenterText1("赊账记账");
				// 导入字体
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Italic.ttf");
				pieChartData.setCenterText1Typeface(tf);
				pieChartData.setCenterText1FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
						(int) getResources().getDimension(R.dimen.pie_chart_text1_size)));
			}
			if (showPieSubtitle) {// 字幕
				pieChartData.setCenterText2("Charts (Roboto Italic)");
				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Italic.ttf");
				pieChartData.setCenterText2Typeface(tf);
				pieChartData.setCenterText2FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
						(int) getResources().getDimension(R.dimen.pie_chart_text2_size)));
			}
			pieChartView.setPieChartData(pieChartData);
			pieChartView.setValueSelectionEnabled(true);

		}

		@SuppressWarnings("unused")
		private class ChartValueTouchListener implements PieChartOnValueSelectListener {

			public void onValueSelected(int valueIndex, SliceValue value) {
				// The address is the text before the first colon of the label, so an address that
				// itself holds a colon is shown cut at it; the amount comes from the float slice
				// value, formatted to two decimals.
				char[] label = value.getLabelAsChars();
				Toast.makeText(getActivity(),
						"地址:" + String.valueOf(label).substring(0, String.valueOf(label).indexOf(":")) + "  金额:"
								+ moneyFormat.format(value.getValue()) + "元",
						Toast.LENGTH_SHORT).show();
			}

			public void onValueDeselected() {
			}

		}

	}

	private Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			ProgressDialog progressDialog = (ProgressDialog) msg.obj;
			// Only the sync thread sends to this handler, and it always sets obj. A screen left
			// meanwhile gets the chart when it is shown again; a destroyed one gets none.
			if (progressDialog != null) {
				progressDialog.cancel();
				// No fragment is added once the manager is destroyed; commitAllowingStateLoss lets
				// the add go through even after state was saved, where commit would throw
				// IllegalStateException.
				if (!getSupportFragmentManager().isDestroyed()) {
					getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commitAllowingStateLoss();
				}
			}
			return false;
		}
	});
}
