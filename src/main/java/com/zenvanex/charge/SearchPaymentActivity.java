/*
 * Lists one person's payment charges fetched from the data center, shows their total, and lets
 * each row open its bill details or revert the charge. onCreate reads the person from the intent
 * extras and calls loadCharges, whose worker thread fills chargeList and posts to summaryHandler,
 * which builds the adapter and the sum. Row buttons in PaymentAdapter call DebtService or
 * ChargeService. The detail callback posts to detailHandler, and the revert callback reloads
 * through runOnUiThread. chargeList and chargeDetails are written by background work and read by
 * the handlers.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.DebtService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeListCallback;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.AppConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchPaymentActivity  extends ActionBarActivity {

	// 调试日志用的tag
	protected final static String debugTag = "DebtChargesActivity";
	
    protected ActionBar actionBar;
    
	/**
	 * Person id from the intent extras; the only key used to fetch this person's charges.
	 */
	private String personId;
	//每一个客户的往来账目列表
	private List<ChargeOrder> chargeList;
	//账目的详细明细列表
	private List<ListItem> chargeDetails;
	
    //托收总金额
    private TextView totalMoneyTextView;
    /**
     * Pattern #0.00 keeps two decimals and no grouping, so 1234.5 prints as 1234.50 and 0.5 as
     * 0.50.
     */
    private DecimalFormat moneyFormat;
	private ListView chargeListView;
	
	private ChargeService chargeService;
	
	/**
	 * Runs after a detail request and first cancels the dialog in msg.obj. arg1 0 then opens
	 * DebtChargeDetailActivity with chargeDetails under the key "chargeDetailes", and arg1 1 shows
	 * the no-details toast.
	 */
	private Handler detailHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			if(msg != null){
				ProgressDialog dialog = (ProgressDialog)msg.obj;
				if(dialog != null){
					dialog.cancel();
				}
			}
			switch (msg.arg1) {
			case 0:
				//跳转到清单详情界面
				Intent intent = new Intent(SearchPaymentActivity.this,
						DebtChargeDetailActivity.class);
				Bundle bundle = new Bundle();
				// The cast requires chargeDetails to be an ArrayList of Parcelable items; any
				// other List type throws ClassCastException here.
				bundle.putParcelableArrayList("chargeDetailes", (ArrayList<? extends Parcelable>) chargeDetails);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 1:
				Toast.makeText(SearchPaymentActivity.this, "本条账目没有详细记录清单", Toast.LENGTH_LONG).show();
			default:
				break;
			}
			return false;
		}
		
	});
	
	/**
	 * Runs once the loadCharges worker has stored chargeList. It builds a new adapter over that
	 * list and adds every money string into the total.
	 */
	private Handler summaryHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if(msg != null){
				ProgressDialog dialog = (ProgressDialog)msg.obj;
				if(dialog != null){
					dialog.cancel();
				}
			}
			PaymentAdapter pAdapter = new PaymentAdapter(chargeList);
			chargeListView.setAdapter(pAdapter);
			// A money string that fails to parse stops the sum; the exception is logged and the
			// total keeps its previous text. Example: "12.5" and "7" give 19.5, shown as 19.50.
			try {
				Double sum = new Double(0);
				for(ChargeOrder charge : chargeList){
					
					sum = sum + Double.parseDouble(charge.getMoney());
				}
				totalMoneyTextView.setText(moneyFormat.format(sum));
			} catch (Exception e) {
				Log.d(SearchPaymentActivity.debugTag,e.getMessage());
			}
			return false;
		}
	});
	
	private void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}
	
	/**
	 * Without a network only a toast is shown. Otherwise a dialog the user cannot cancel stays up
	 * until summaryHandler cancels it. chargeList is assigned on the worker before the message is
	 * sent, so the handler reads the new list. Also called after a successful revert to refresh
	 * the list and the total.
	 */
	private void loadCharges(){
		if(!ChargeUtils.isNetworkConnected(this)){
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("正在查询请稍后");
		progress.setMessage("正在查询和您有关的往来账目，请稍后马上就好");  
		progress.setCancelable(false);
		progress.show();
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					DataCenterSyncClient  client = new DataCenterSyncClient(
							SearchPaymentActivity.this,
							((ChargeApplication)getApplicationContext()).getCurrentUser());
					chargeList = client.getPersonPaymentCharges(personId);
					Message msg = new Message();
					msg.obj = progress;
					summaryHandler.sendMessage(msg);
				} catch (Exception e) {   
					throw new RuntimeException(e); 
				} 
			}
		}).start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_payment);
		
		moneyFormat = new DecimalFormat("#0.00");
	
		//从选择界面取出传过来的人物的信息
		Intent intent = getIntent();
		// All screen setup except the action bar needs the extras; without them no views are bound
		// and no charges are loaded.
		if (intent != null && intent.getExtras() != null){
			//这是在账目中人物的编号，后边要用它查询往来账目。
			personId = intent.getExtras().getString("personid");
			String name = intent.getExtras().getString("name");
			String phone = intent.getExtras().getString("phone");
			String address = intent.getExtras().getString("address");
			
			TextView  nameView = (TextView)findViewById(R.id.textViewName);
			TextView  phoneView = (TextView)findViewById(R.id.textViewPhone);
			TextView  addressView = (TextView)findViewById(R.id.textViewAddress);
			nameView.setText(name);
			phoneView.setText(phone);
			addressView.setText(address);
			
			totalMoneyTextView = (TextView)findViewById(R.id.textViewAllChargeMoney);
			chargeListView = (ListView)findViewById(R.id.listViewChargePayitem);
			//从后台同步用户的往来账目余款
			loadCharges();
			
			// chargeService is created after loadCharges starts. It is used only by the row revert
			// buttons, and rows exist only once the list has loaded.
			chargeService = new ChargeService(this);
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
		}
		if(id == android.R.id.home){
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adapter over the list given at construction; summaryHandler makes a new one for each load
	 * instead of calling setCharges.
	 */
	public final class PaymentAdapter extends  BaseAdapter {
		private List<ChargeOrder> charges;
		
		public PaymentAdapter(List<ChargeOrder> charges){
			this.charges = charges;
		}
		
		public List<ChargeOrder> getCharges() {
			return charges;
		}

		public void setCharges(List<ChargeOrder> charges) {
			this.charges = charges;
		}

		@Override
		public int getCount() {
			return charges.size();
		}

		@Override
		public Object getItem(int index) {
			return charges.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is offered, but rebinds the text and both click listeners
		 * each time, so the buttons act on the charge now at this position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ChargeOrder chargeOrder = charges.get(position);
			
			if(convertView == null){
				convertView = LayoutInflater.from(SearchPaymentActivity.this).inflate(R.layout.search_payment_item_view, null);
			}
			TextView chargeId = (TextView)convertView.findViewById(R.id.chargeid);
			TextView personId = (TextView)convertView.findViewById(R.id.personid);
			TextView money = (TextView)convertView.findViewById(R.id.textViewMoney);
			TextView dateTime = (TextView)convertView.findViewById(R.id.textViewDateTime);
			TextView checkOutDateTime = (TextView)convertView.findViewById(R.id.textViewCheckOutDateTime);
			TextView description = (TextView)convertView.findViewById(R.id.textViewDescrition);
			Button detailButton = (Button)convertView.findViewById(R.id.btn_charge_detail);
			Button revertChargeButton = (Button)convertView.findViewById(R.id.btn_revert_charge);
			
			chargeId.setText(chargeOrder.getId());
			personId.setText(chargeOrder.getPersonId());
			// Money is stored as a string and reformatted with moneyFormat; a non-numeric value
			// throws here.
			money.setText(moneyFormat.format(Double.parseDouble(chargeOrder.getMoney())));
			dateTime.setText(chargeOrder.getDate());
			// Keeps the first ten characters of the pay time; a string shorter than ten throws
			// StringIndexOutOfBoundsException.
			checkOutDateTime.setText(chargeOrder.getPayTime().substring(0, 10));
			description.setText(chargeOrder.getDesc());
			
			/**
			 * 查询账目的详细明细列表
			 * */
			detailButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The network is checked before the dialog is shown, so no dialog is left open
					// when offline.
					if(!ChargeUtils.isNetworkConnected(SearchPaymentActivity.this)){
						Toast.makeText(SearchPaymentActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();
						return;
					}
					String pOrderId = chargeOrder.getId();
					final ProgressDialog progress = new ProgressDialog(SearchPaymentActivity.this);
					progress.setTitle("获取账目详细信息");
					progress.setMessage("获取账目详细信息,请等待！");  
					progress.setCancelable(false);
					progress.show();
					//去网络上取到当前账目ID 的明细列表
					DebtService ds = new DebtService(SearchPaymentActivity.this);
					// onSuccess stores the details before posting arg1 0, so detailHandler finds
					// them, and onFailure posts arg1 1. Both hand over the dialog to be cancelled.
					ds.getBillDetails(pOrderId,new ChargeListCallback(){
						@Override
						public void onFailure() {
							Message msg =new Message();
							msg.arg1 = 1;
							msg.obj = progress;
							detailHandler.sendMessage(msg);
						}
						@Override
						public void onSuccess(List<ListItem>  details) {
							chargeDetails = details;
							Message msg =new Message();
							msg.arg1 = 0;
							msg.obj = progress;
							detailHandler.sendMessage(msg);
						}
					});
				}
			});
			
			
			/**
			 * 还原恢复账目
			 * */
			revertChargeButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SearchPaymentActivity.this);
					builder.setTitle("确定还原恢复本条账目");
					builder.setMessage("请确认还原恢复本条账目\n记账日期："
							+ chargeOrder.getDate()+"\n记账备注："+chargeOrder.getDesc()
							+"\n记账金额："+chargeOrder.getMoney()+"元"+"\n"
							);
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// revertCharges takes a list, so the single order is wrapped in one.
							List<ChargeOrder> list = new ArrayList<ChargeOrder>();
							list.add(chargeOrder);
							//执行还原动作
							final ProgressDialog progress = new ProgressDialog(SearchPaymentActivity.this);
							progress.setTitle("正在还原恢复本条账目");
							progress.setMessage("正在还原恢复本条账目,请稍后！");  
							progress.setCancelable(false);
							progress.show();
							chargeService.revertCharges(list, new ActionCallback() {
								@Override
								public void onFailure() {
									progress.dismiss();
								}
								@Override
								public void onSuccess() {
									progress.dismiss();
									// After a successful revert, AppConfig.enableSync is set to
									// true and the list reloads through runOnUiThread, so
									// loadCharges shows its dialog on the main thread whatever
									// thread the callback used. On failure only the dialog closes
									// and the list stays as it is.
									AppConfig.enableSync = true;
									//还原恢复后重新加载一遍账目信息
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											loadCharges();
										}
									});
								}
							});
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					builder.create().show();
				}
			});
			return convertView;
		}
		
	}
}
