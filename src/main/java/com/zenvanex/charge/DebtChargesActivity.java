/*
 * Shows the debt records that one person holds against a user, and lets the user confirm each
 * record or open its item list. onCreate reads the ids and contact text from the intent extras,
 * fills the header, wires up the list and the share text, and then calls loadDebts to ask
 * DebtService for the bills. Each DebtService callback only stores its result in a field and sends
 * a Message holding the progress dialog to one of three Handlers. The Handler cancels the dialog
 * and changes the views. DebtChargeAdapter builds one row per record and sends a confirmation from
 * each unconfirmed row.
 */
package com.zenvanex.charge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.DebtService;
import com.zenvanex.charge.utils.BillListCallback;
import com.zenvanex.charge.utils.ChargeListCallback;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.ResultCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

//收费账目明细
public class DebtChargesActivity extends ActionBarActivity {
	protected static final String TAG = "DebtChargesActivity";
	private ListView listView;
    private DecimalFormat moneyFormat;
    private TextView totalMoneyView;
    /**
     * Filled by the getBillList success callback just before listHandler runs. The adapter, the
     * total and row taps all read this same list, so a tapped position maps straight to its
     * record.
     */
    private List<ChargeOrder> debtRecords;
    /**
     * Filled by the getBillDetails success callback and read by detailHandler only when arg1 is 0.
     */
    private List<ListItem> detailList;
    /**
     * Handles a failed bill load by hiding the list and showing the share text in its place.
     * msg.obj must be the ProgressDialog from loadDebts, because it is cast and cancelled.
     */
    private Handler emptyHandler= new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ProgressDialog dialog=(ProgressDialog)msg.obj;
			dialog.cancel();
			listView.setVisibility(View.GONE);
			shareView.setVisibility(View.VISIBLE);
			return false;
		}
	});
    /**
     * Handles a successful load. debtRecords is already set, so a fresh adapter over that list
     * replaces any earlier one.
     */
    private Handler listHandler= new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ProgressDialog dialog=(ProgressDialog)msg.obj;
			dialog.cancel();
			shareView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			DebtChargeAdapter adapter=new DebtChargeAdapter(debtRecords);
			listView.setAdapter(adapter);
			try{
				// Sums the amount text held in getMoney, the same field the rows show as
				// money. For example, "12.5" and "3" give "15.50". A value that does not parse
				// ends the loop, and the total text is left unchanged, but the list stays shown.
				Double totalMoney=new Double(0);
				for(ChargeOrder info:DebtChargesActivity.this.debtRecords){
					totalMoney=totalMoney+Double.parseDouble(info.getMoney());
				}
				totalMoneyView.setText(moneyFormat.format(totalMoney));
			}catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
			return false;
		}
	});	
	/**
	 * arg1 0 opens the detail screen and arg1 1 shows a toast. Any other value only cancels the
	 * dialog.
	 */
	private Handler detailHandler= new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ProgressDialog dialog=(ProgressDialog)msg.obj;
			dialog.cancel();
			if (msg.arg1==0) {
				Intent intent = new Intent(DebtChargesActivity.this, DebtChargeDetailActivity.class);  
	            Bundle bundle = new Bundle();  
	            // The items go under the key "chargeDetailes". The cast needs getBillDetails to
	            // have handed over an ArrayList, and putParcelableArrayList needs ListItem to be
	            // Parcelable.
	            bundle.putParcelableArrayList("chargeDetailes", (ArrayList<ListItem>) detailList);
	            intent.putExtras(bundle);
	            startActivity(intent);
			}else if(msg.arg1==1){
				Toast.makeText(DebtChargesActivity.this, "本条账目没有详细记录清单", Toast.LENGTH_LONG).show();
			}
			return false;
		}
	});
	protected ActionBar actionBar;
	private String userId;
	private String personId;
	private String personName;
	/**
	 * Shown in place of the list when loading fails and hidden again when the list loads. Tapping
	 * it shares the app.
	 */
	private TextView shareView;
	/**
	 * Only the exact text "true" lets row taps fetch item details.
	 */
	private String isAllow;
	
	/**
	 * Turns on the home button. Its android.R.id.home click finishes the activity in
	 * onOptionsItemSelected.
	 */
	private void initActionBar(){
		actionBar=this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);  
        actionBar.setDisplayShowHomeEnabled(true);  
        actionBar.setHomeButtonEnabled(true);  
	}
	
	/**
	 * Without a network it returns after a toast, leaving the list and the share text as the
	 * layout set them. The user cannot cancel the dialog, so it stays up until listHandler or
	 * emptyHandler cancels it.
	 */
	private void loadDebts(){
		if(!ChargeUtils.isNetworkConnected(this)){
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		final ProgressDialog dialog=new ProgressDialog(this);
		dialog.setTitle("正在查询请稍后");
		dialog.setMessage("正在查询您在'"+personName+"'处赊欠的账目，请稍后马上就好");
		dialog.setCancelable(false);
		dialog.show();
		DebtService debtService=new DebtService(this);
		// Neither callback changes views itself. Each stores its data and hands the dialog to a
		// Handler, and that Handler's work runs on the thread that created the activity.
		debtService.getBillList(this.userId,this.personId, new BillListCallback() {
			
			@Override
			public void onSuccess(List<ChargeOrder> billList) {
				DebtChargesActivity.this.debtRecords=billList;
				Message message=new Message();
				message.obj=dialog;
				DebtChargesActivity.this.listHandler.sendMessage(message);
			}
			
			@Override
			public void onFailure() {
				Message message=new Message();
				message.obj=dialog;
				DebtChargesActivity.this.emptyHandler.sendMessage(message);				
			}
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debt_charges);
		// With "#0.00" every amount gets two decimals and at least one digit before the point, so
		// 0.5 shows as "0.50" and 15 shows as "15.00".
		this.moneyFormat = new DecimalFormat("#0.00");
		Intent intent=getIntent();
		// All view setup and the loadDebts call run only when extras are present. Without extras,
		// listView, totalMoneyView and shareView stay null and only the action bar is set up.
		if (intent!=null&&intent.getExtras()!=null) {
			userId=intent.getExtras().getString("userid");
			personId=intent.getExtras().getString("personid");
			isAllow=intent.getExtras().getString("isallow");
			
			// Kept final because the row tap listener puts this name into its toast.
			final String name = intent.getExtras().getString("name");
			personName=name;
            final String phone = intent.getExtras().getString("phone");
            final String address = intent.getExtras().getString("address");
        	TextView nameV=(TextView)this.findViewById(R.id.textViewName);
        	TextView phoneV=(TextView)this.findViewById(R.id.textViewPhone);
        	TextView addressV=(TextView)this.findViewById(R.id.textViewAddress);
        	nameV.setText(name);
        	phoneV.setText(phone);
        	addressV.setText(address);
        	
        	totalMoneyView=(TextView)this.findViewById(R.id.textViewAllChargeMoney);
        	listView=(ListView)this.findViewById(R.id.listViewChargePayitem);
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			if(!ChargeUtils.isNetworkConnected(DebtChargesActivity.this)){
            			Toast.makeText(DebtChargesActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();
            			return;
            		}
        			if (isAllow.equals("true")) {
        				// Reads the id by position from debtRecords, the list the adapter was
        				// built on.
        				final String chargeorderid=debtRecords.get(position).getId();
                		
                    	final ProgressDialog dialog=new ProgressDialog(DebtChargesActivity.this);
                		dialog.setTitle("获取账目详细信息");
                		dialog.setMessage("获取账目详细信息,请等待！");
                		dialog.setCancelable(false);
                		dialog.show();
                		
                		DebtService debtService=new DebtService(DebtChargesActivity.this);
                		// Success sends arg1 0 and failure sends arg1 1, the two cases
                		// detailHandler acts on.
                		debtService.getBillDetails(chargeorderid, new ChargeListCallback() {
                			@Override
                			public void onSuccess(List<ListItem> chargeDetailesList) {
                				DebtChargesActivity.this.detailList=chargeDetailesList;
                				Message message=new Message();
                				message.arg1=0;
                				message.obj=dialog;
                				DebtChargesActivity.this.detailHandler.sendMessage(message);
                			}
                			
                			@Override
                			public void onFailure() {
                				Message message=new Message();
                 				message.arg1=1;
                 				message.obj=dialog;
                 				DebtChargesActivity.this.detailHandler.sendMessage(message);
                			}
                		});
                        
        			}else {
        				Toast.makeText(DebtChargesActivity.this, name+" 目前还没有开放查询详细账目清单功能", Toast.LENGTH_LONG).show();
					}
        				
        		}
        		
        	});
        	
        	shareView=(TextView)this.findViewById(R.id.textViewChargesShare);
        	shareView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					ChargeUtils.shareApp(DebtChargesActivity.this);					
				}
        		
        	});
            // Called last, after every view the handlers use has been found.
            loadDebts();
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

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}
		// The home item finishes the activity but still passes the item on to the superclass.
		if(id==android.R.id.home){
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	 /**
	  * Fills each row from one ChargeOrder. getMoney goes to the money view, getDate to the
	  * date view and getDesc to the description view. getIsConfirm "false" marks a record that
	  * is not yet confirmed.
	  */
	 public final class DebtChargeAdapter extends BaseAdapter { 
		 	/**
		 	 * Holds the list given to the constructor, so it is the same list listHandler totals.
		 	 */
		 	private List<ChargeOrder> records;

		    public DebtChargeAdapter(List<ChargeOrder> records){ 
		    	this.records=records;
		    } 

		    public List<ChargeOrder> getRecords() {
				return records;
			}

			/**
			 * Swapping the list does not redraw on its own. The ListView shows the new rows only
			 * after notifyDataSetChanged.
			 */
			public void setRecords(List<ChargeOrder> records) {
				this.records = records;
			}

			@Override
			public int getCount() {
				return records.size();
			}

			@Override
			public Object getItem(int i) {
				ChargeOrder info=records.get(i);
				return  i;
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// A recycled row view is reused as it is, so every text, button state and
				// visibility below is set again for each record.
				final ChargeOrder order=records.get(i);
				if (view==null) {					
		        	view=LayoutInflater.from(DebtChargesActivity.this).inflate(R.layout.search_debtcharge_item_view, null);
				}
				
				// The chargeid view holds the record id. The confirm callback reads it back to see
				// whether the row still shows this record.
				TextView chargeorder_id=(TextView)view.findViewById(R.id.chargeid);
				TextView person_id=(TextView)view.findViewById(R.id.personid);
				TextView textViewMoney=(TextView)view.findViewById(R.id.textViewMoney);
				TextView textViewDateTime=(TextView)view.findViewById(R.id.textViewDateTime);
				TextView textViewDescrition=(TextView)view.findViewById(R.id.textViewDescrition);
				TextView textViewisconfirm=(TextView)view.findViewById(R.id.textViewisconfirm);
				final Button button=(Button)view.findViewById(R.id.buttonconfirm);
				
				chargeorder_id.setText(order.getId());
            	person_id.setText(order.getPersonId());
            	// An amount text that does not parse as a double is shown as it is.
            	try {
            		textViewMoney.setText(moneyFormat.format(Double.parseDouble(order.getMoney())));
            	} catch (NumberFormatException e) {
            		textViewMoney.setText(order.getMoney());
            	}
            	textViewDateTime.setText(order.getDate());
            	textViewDescrition.setText(order.getDesc());								
				// Only the exact text "false" offers the confirm button. Any other value is shown
				// as confirmed.
				if(order.getIsConfirm().equals("false")){
					button.setVisibility(View.VISIBLE);
					textViewisconfirm.setVisibility(View.GONE);
					// The row view is kept so that the callback can check and update the row
					// later, after the user may have scrolled.
					final View clickedView=view;
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(final View v) {
							DebtService debtService=new DebtService(DebtChargesActivity.this);
							// Both outcomes post their work to the clicked button, so the views
							// and the toast are changed on the UI thread.
							debtService.confirmCharge(order.getId(), new ResultCallback() {
								
								@Override
								public void onSuccess() {
									v.post(new Runnable(){
					                	public void run(){
					                		order.setIsConfirm("true");
					                		// The row may show another record by now; that record's row shows it confirmed
					                		// when it is bound again.
					                		if (!((TextView)clickedView.findViewById(R.id.chargeid)).getText().toString().equals(order.getId())) {
					                			return;
					                		}
					                		button.setVisibility(View.GONE);
											TextView confirmedView=(TextView)clickedView.findViewById(R.id.textViewisconfirm);
											confirmedView.setVisibility(View.VISIBLE);
					                	}
					                });	
								}
								
								@Override
								public void onFailure() {
									v.post(new Runnable(){
					                	public void run(){
					                		Toast.makeText(DebtChargesActivity.this, "账目确认失败，请重新尝试"+order.getId(), Toast.LENGTH_LONG).show();		
					                	}
					                });	
								}
							});
						}
					});					
				}else{
					button.setVisibility(View.GONE);
					textViewisconfirm.setVisibility(View.VISIBLE);
				}						
				return view;
			}
			
		}
}
