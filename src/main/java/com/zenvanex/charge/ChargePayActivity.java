/*
 * Shows one customer's charges and lets the user settle, edit, delete, copy, print or share them,
 * or send an SMS reminder. queryBills fetches the list through DebtService, and its callback
 * stores it in bills and messages handler. On the UI thread, handler sorts the list (only when
 * opened from search), rebuilds the adapter and fills the totals and owedAmount. Row clicks reach
 * ChargeDetailActivity through detailHandler. The menu and submit callbacks post refreshTask to
 * reload after a change. bills, owedAmount, chargeId and chargeCover are shared between these
 * callbacks.
 */
package com.zenvanex.charge;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.ui.toast.ToastUtils;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenvanex.charge.bluetoothprinter.BluetoothPrinter;
import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.DebtService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.BillListCallback;
import com.zenvanex.charge.utils.ChargeListCallback;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.AppConfig;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

public class ChargePayActivity extends ActionBarActivity {
	private final String logTag = "ChargePayActivity";
	/**
	 * Customer id from the "personid" extra; queryBills and the share icon use it.
	 */
	private String personId;
	private String customerName;
	private String customerAddress;
	/**
	 * Id of the last clicked row, set before the detail fetch and sent to ChargeDetailActivity as
	 * "chargeid"; the context menu uses its own local value instead.
	 */
	private String chargeId = "";
	
	/**
	 * Set from the clicked row: "1" when that charge's cover is "1", otherwise empty.
	 * ChargeDetailActivity receives it as "chargecover".
	 */
	private String chargeCover="";//记录是否有账目的详细清单
	/**
	 * Formatted total of all loaded charges, written only by handler and read by sendDebtReminder
	 * for the SMS text and its no-debt check.
	 */
	private String owedAmount="";
	private String phone="";//联系人的手机号码
	private String fromSearch="";//判断是不是从查询窗口过来的,true为是,false为其他

	/**
	 * Current customer's charges. Each getBillList callback replaces it, with null on failure.
	 * handler and the sort icon sort it in place. Row clicks index it by list position, which
	 * matches because the adapter is built from a copy in the same order.
	 */
	private List<ChargeOrder> bills;
	/**
	 * Scratch list refilled for each charge while the detailed print text is built.
	 */
	private List<ListItem> chargeDetails;
	/**
	 * Result of the last getBillDetails call, null after a failure; detailHandler attaches it to
	 * the detail screen when arg1 is 0.
	 */
	private List<ListItem> detailList;
	
	private ChargeService chargeService;
	/**
	 * Pattern "#0.00" gives two decimals and at least one integer digit: 0 becomes "0.00", 12.5
	 * becomes "12.50", 0.5 becomes "0.50".
	 */
	private DecimalFormat priceFormat;

	private TextView nameText;
	private TextView totalMoneyText;
	private TextView yearMoneyText;
	private TextView monthMoneyText;
	private TextView totalCountText;
	private TextView yearCountText;
	private TextView monthCountText;
	private TextView timeText;

	private ListView billList;
	private Button submitButton;
	private ImageView sortIcon;//搜索窗口进入的排序
	private ImageView printIcon;//打印快捷键
	private ImageView printDetailIcon;//打印带账目详细快捷键
	private ImageView shareIcon;//分享账目快捷键
	private ImageView shareWxIcon;//分享图片快捷键
	private ImageView wechatIcon;//微信图标
	private ImageView msgIcon;//信息图标

	private SharedPreferences prefs;

	/**
	 * Context menu item ids, consecutive from Menu.FIRST; onContextItemSelected switches on them.
	 */
	private static final int MENU_SETTLE = Menu.FIRST;
	private static final int MENU_MODIFY = Menu.FIRST + 1;
	private static final int MENU_DELETE = Menu.FIRST + 2;
	private static final int MENU_ADD_SAME = Menu.FIRST + 3;

	/**
	 * Start date for the copy date picker, filled from prefs in MENU_ADD_SAME; month is
	 * zero-based, as Calendar.MONTH and DatePickerDialog count it.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Lets confirmDuplicateRecord show one confirmation per date pick. MENU_ADD_SAME sets it true
	 * before opening the picker and the first confirmation clears it, so further onDateSet calls
	 * for the same pick show nothing.
	 */
	private boolean showConfirm=true;

	/**
	 * Created with the activity, so its callback runs on the UI thread. Only queryBills sends it
	 * messages, and it turns the bills loaded by that request into the list and the totals.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// obj is the wait dialog from queryBills; it is closed before the list is rebuilt.
			ProgressDialog waitDialog = (ProgressDialog) message.obj;
			waitDialog.cancel();
			// fromSearch is null when the extra is missing; the constant-first equals treats that
			// as not from search, so the list keeps the order getBillList returned.
			if ("true".equals(fromSearch)) {
				String sortType=prefs.getString("chargeListSortType", "down");//默认降序排列
				if(bills!=null&&bills.size()>0){
					//按日期排序
					Collections.sort(bills, new Comparator<ChargeOrder>() {
						// Dates are parsed as yyyy-MM-dd and compared by their millisecond values.
						public int compare(ChargeOrder o1, ChargeOrder o2) {
							SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
							String date1=o1.getDate();//日期字符串
							Date d1=null;
							try {
								d1=simpleDateFormat.parse(date1);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							long milliseconds1=d1.getTime();//日期毫秒数
							String date2=o2.getDate();//日期字符串
							Date d2=null;
							try {
								d2=simpleDateFormat.parse(date2);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							long milliseconds2=d2.getTime();//日期毫秒数 

							// "down" puts newer dates first: with o1 a day older than o2,
							// comparing milliseconds2 with milliseconds1 is positive, so o1 sorts
							// after o2. Any other stored value sorts oldest first.
							if("down".equals(sortType)){
								return Double.compare(milliseconds2, milliseconds1);
							}else{
								return Double.compare(milliseconds1, milliseconds2);
							}
						}
					});
				}
			}
			// The adapter gets a new list holding the same entries, so later in-place sorts of
			// bills do not reorder the shown rows until a new adapter is set.
			List<ChargeOrder> orders = new ArrayList<ChargeOrder>();
			if (bills != null&&bills.size() > 0) {
				for (int i = 0; i < bills.size(); i++) {
					orders.add(bills.get(i));
				}
			}

			ChargeListAdapter listAdapter =new ChargeListAdapter(orders);
			billList.setAdapter(listAdapter);
			
			try{
				Double allTotal=0.00,yearTotal=0.00,monthTotal=0.00;
				// Calendar.MONTH counts from 0, so 1 is added to compare with the month digits of
				// the charge dates.
				Calendar cal=Calendar.getInstance(Locale.CHINA);
				cal.setTime(new Date());
				int currentYear=cal.get(Calendar.YEAR);
				int currentMonth=cal.get(Calendar.MONTH)+1;

				int allCount=0,yearCount=0,monthCount=0;
				// Amounts come from getMoney(); empty ones add nothing but are still counted.
				// Year figures need the first four characters of getDate() to equal the current
				// year. Month figures are nested inside them, so they cover the current month of
				// this year only.
				if(bills!=null&&bills.size()>0){
					for(ChargeOrder item:bills){
						if(null!=item&&null!=item.getMoney()&&!TextUtils.isEmpty(item.getMoney())){
							allTotal+=Double.parseDouble(item.getMoney());
						}
						allCount++;

						// The year test compares the first four characters of a yyyy-MM-dd date
						// with the current year as text.
						if((item.getDate()).substring(0, 4).equals(String.valueOf(currentYear))){
							if(null!=item&&null!=item.getMoney()&&!TextUtils.isEmpty(item.getMoney())){
								yearTotal+=Double.parseDouble(item.getMoney());
							}
							yearCount++;
							// Characters 5 to 7 of yyyy-MM-dd are the month digits; "03" parses to
							// 3 and matches currentMonth in March.
							if(Integer.parseInt(item.getDate().substring(5, 7))==currentMonth){
								if(null!=item&&null!=item.getMoney()&&!TextUtils.isEmpty(item.getMoney())){
									monthTotal+=Double.parseDouble(item.getMoney());
								}
								monthCount++;
							} 
						}

					}
				}

				// owedAmount keeps the same formatted text shown in totalMoneyText, so a zero
				// total becomes "0.00".
				owedAmount=priceFormat.format(allTotal);
				totalMoneyText.setText(priceFormat.format(allTotal));
				yearMoneyText.setText(priceFormat.format(yearTotal));
				monthMoneyText.setText(priceFormat.format(monthTotal));
				// Counts include charges with an empty amount, so a count can be larger than the
				// number of charges that add to the total.
				totalCountText.setText(allCount+"笔");
				yearCountText.setText(yearCount+"笔");
				monthCountText.setText(monthCount+"笔");


			}catch (Exception ex) {
				Log.d(logTag, ex.getMessage());
			}

			return false;
		}
	});

	/**
	 * Opens ChargeDetailActivity on the UI thread after a row click. arg1 0 means the details
	 * loaded or were never fetched. arg1 1 means the fetch failed, and then the screen opens only
	 * for a charge whose cover is "1".
	 */
	private Handler detailHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			ProgressDialog waitDialog = (ProgressDialog) message.obj;
			// obj is null when the row needed no fetch, as no wait dialog was shown then.
			if (waitDialog !=null) {
				waitDialog .cancel();
			}
			int status = message.arg1;
			Intent intent = new Intent(ChargePayActivity.this,ChargeDetailActivity.class);
			Bundle data = new Bundle();

			switch (status) {
			case 0:
				// An empty or missing list is left out of the bundle, and the detail screen opens
				// without "chargeDetailes".
				if (detailList != null && detailList.size() > 0) {
					data.putParcelableArrayList("chargeDetailes",
							(ArrayList<? extends Parcelable>) detailList);
				}	
				break;
			case 1:
				if ("".equals(chargeCover)) {
					Toast.makeText(ChargePayActivity.this,"本条账目没有详细记录清单",Toast.LENGTH_LONG).show();
					return false;
				}			
				break;
			default:
				return false;
			}
			// chargeCover and chargeId were both set by the row click before the fetch started.
			intent.putExtra("chargecover", chargeCover);
			intent.putExtra("chargeid", chargeId);
			intent.putExtras(data);
			// 启动一个子Activity
			startActivity(intent);
			return false;
		}

	});

	/**
	 * 生成新的transactionId
	 *
	 * @param type 前缀，可为null
	 * @return 返回新的transactionId
	 */
	private String newTransactionId(String type) {
		//时间戳的形式，比较方便
		if (type == null) return String.valueOf(System.currentTimeMillis());
		return type + System.currentTimeMillis();
	}
	
	//dialog提示是否有重复的记录
		private void confirmDuplicateRecord(String chargeId, String personId,String bookingDate, String pay, String bookingAbbreviation){
			// showConfirm blocks a second dialog until MENU_ADD_SAME sets it again.
			if(showConfirm==true){
			showConfirm=false;
			
			AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
			// The message lists the date, amount and remark of the copy to be created.
			builder.setMessage("新录入账目金额、商品、备注与本次相同"+"\n"+"日期："+bookingDate+"\n"+"金额："+pay+" 元"+"\n"+"备注："+bookingAbbreviation+"\n"+"请确认录入账目！！！");
			builder.setTitle("提示");
			// BillQueryListener takes the values as personId, date, amount, remark and source
			// charge id, and does the insert on its own thread; cancel only closes the dialog.
			builder.setPositiveButton("确认", new BillQueryListener(this,personId,bookingDate,pay,bookingAbbreviation,chargeId));
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			}
			return ;
		}

	/**
	 * 截图分享给微信好友
	 */
	private void shareScreenshotToWeChat() {
		// The screenshot covers the content layout, not the whole window.
		LinearLayout  layout = (LinearLayout)findViewById(R.id.relativeLayoutContenner);
		android.graphics.Bitmap bmp = captureView(layout);
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// The thumbnail is scaled to 300x150 before the full bitmap is recycled, since a recycled
		// bitmap can no longer be read.
		android.graphics.Bitmap thumbBmp = android.graphics.Bitmap.createScaledBitmap(bmp, 300, 150, true);
		bmp.recycle();
		// compressBitmap encodes the thumbnail as PNG and, with true, recycles it afterwards.
		msg.thumbData = compressBitmap(thumbBmp, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction value is "img" followed by the current millisecond count.
		req.transaction = newTransactionId("img");
		req.message = msg;
		// WXSceneSession sends the image to a chat session.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		// The API object is created and registered once, then kept on the application for later
		// shares.
		if(((ChargeApplication) getApplicationContext()).wxApi==null){
			((ChargeApplication) getApplicationContext()).wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
			((ChargeApplication) getApplicationContext()).wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}	
		((ChargeApplication) getApplicationContext()).wxApi.sendReq(req);
	}

	/**
	 * Only explains where to turn on the SMS permission; the OK button does nothing besides
	 * closing the dialog.
	 */
	private void showSmsPermissionTip() {
		new AlertDialog.Builder(this)
		.setTitle("温馨提示！")
		.setMessage("请前往设置->应用管理->权限管理->赊账记账->权限中打开短信权限，没有权限无法正常给客户发送短信！")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	//获取联系人所有的账目信息
	private void queryBills() {
		// Without a network no request or dialog is made, and the list keeps whatever it showed
		// before.
		if (! ChargeUtils.isNetworkConnected(this)) {
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		//显示ProgressDialog
		final ProgressDialog dialog =new ProgressDialog(ChargePayActivity.this);
		dialog.setTitle("正在查询请稍后");
		dialog.setMessage("正在查询该用户的账目，请稍后马上就好");
		// The user cannot dismiss the dialog; handler cancels it once the request answers, on
		// success or failure.
		dialog.setCancelable(false);
		dialog.show(); 
		DebtService debtService = new DebtService(ChargePayActivity.this);
		ChargeApplication app = (ChargeApplication) getApplicationContext();
		String user = app.getCurrentUser();
		// Both callbacks set bills before messaging handler, so handler reads the outcome of this
		// request. Failure clears bills, which shows an empty list and zero totals.
		debtService.getBillList(user, personId,new BillListCallback() {
					@Override
					public void onSuccess(List<ChargeOrder> list) {
						bills = list;
						Message message = new Message();
						message.obj = dialog;
						handler.sendMessage(message);
					}

					@Override
					public void onFailure() {
						bills = null;
						Message message = new Message();
						message.obj = dialog;
						handler.sendMessage(message);
					}
				});
	}

	/**
	 * Posted to handler after each settle or delete and after a copy is inserted. It re-enables
	 * submitButton, which settle-all disables, and loads the list again.
	 */
	Runnable refreshTask = new Runnable() {
		public void run() {
			submitButton.setEnabled(true);
			queryBills();
		}
	};

	/**
	 * Encodes the bitmap as PNG into a byte array. With needRecycle true, the bitmap is recycled
	 * right after encoding, and the caller must not use it again.
	 */
	public byte[] compressBitmap(android.graphics.Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bitmap.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * 截屏
	 *
	 * @param view 要截取的视图
	 * @return 视图的位图，view为null时返回null
	 */
	@SuppressWarnings("deprecation")
	public android.graphics.Bitmap  captureView(View view) {
		if(view==null)
			return null;
		// Enabling the drawing cache lets getDrawingCache return the view's current rendering,
		// which createBitmap turns into the returned bitmap.
		view.setDrawingCacheEnabled(true);
		return android.graphics.Bitmap.createBitmap(view.getDrawingCache());	
	}

	//点击信息图标提示发送信息提示欠款
	public  void sendDebtReminder(){
		String smsMsg;
		// "请添加名称" is the default that marks an unset shop name. The SMS needs the name, so the
		// user is sent to SetProfileInfoActivity first, and that step needs the network.
		String shopName = prefs.getString("profileinfoshopname","请添加名称");
		if(shopName.equals("请添加名称")){
			AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
			builder.setTitle("添加或确认您的账户名称");
			builder.setMessage("给客户发送短信需要您的账户名称，请您先添加您的账户名称或者是确认一下您的账户名称是否正确，再发送短信提示用户还款");		
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!ChargeUtils.isNetworkConnected(ChargePayActivity.this)){
						Toast.makeText(ChargePayActivity.this,"当前网络不可用", Toast.LENGTH_LONG).show(); 
						return;
					}
					Intent intent = new Intent(ChargePayActivity.this,SetProfileInfoActivity.class); 
	            	startActivity(intent);
					return;
				}
			});		
			builder.create().show(); 
			return;
		}
		// "0.00" is what the handler writes for a zero total, and "" stays while the list never
		// loaded. In either case only a notice is shown and no SMS goes out.
		if(!owedAmount.equals("0.00") && !owedAmount.equals("")){
			// The text names the shop and the owed total, then points to the app store listing; it
			// is logged with its length.
			smsMsg="温馨提示:您在“"+shopName+"”有赊账款"+owedAmount+"元，查看详情请到应用商店搜'赊账记账'并安装";
			Log.i(logTag, smsMsg+"   "+"SMSmsg长度"+smsMsg.length());
			AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
			builder.setTitle("发送短信温馨提示清账");
			builder.setMessage("请确认发送短信给"+"\n"+"客户名称："+customerName +"\n"+"手机号码："+phone+"\n"+"欠款金额："+owedAmount+"元"+"\n"+"还款清账温馨提示！！！");	
			// Confirming sends the SMS to phone with "+86" in front; cancel only closes the
			// dialog.
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {														
					//调用短信接口发送短信提示还款
						ChargeUtils.sendSms(ChargePayActivity.this,"+86"+phone,smsMsg);
				}
			});	
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show(); 
		}else{
			// For a zero or unloaded total, the dialog only asks the user to check the amount, and
			// its button does nothing.
			AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
			builder.setTitle("请确认该客户是否有欠款");
			builder.setMessage("客户 "+customerName+"\n"+"目前的欠款金额为0.00元"+"\n"+"请确认是否正确再发送短信提示用户还款");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {		
				}
			});
			builder.create().show(); 
		}
		return;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The order arguments 0 to 3 fix the menu order as settle, edit, delete, copy.
		menu.add(0, MENU_SETTLE, 0, "结清本条账目");
		menu.add(0, MENU_MODIFY, 1, "修改本条账目");
		menu.add(0, MENU_DELETE, 2, "删除本条账目");
		menu.add(0, MENU_ADD_SAME, 3, "添加一条同样的账目");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The values are read back from the long-pressed row's views as getView displayed them, so
		// money is the formatted text, such as "12.50". A missing view gives "".
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		//读取长按的条目的各个TEXT值	
		String chargeId = (menuInfo != null && menuInfo.targetView != null && (TextView)menuInfo.targetView.findViewById(R.id.chargeid) != null)?((TextView)menuInfo.targetView.findViewById(R.id.chargeid)).getText().toString() : "";
		String personId = (menuInfo != null && menuInfo.targetView != null && (TextView)menuInfo.targetView.findViewById(R.id.personid) != null)?((TextView)menuInfo.targetView.findViewById(R.id.personid)).getText().toString() : "";
		String money = (menuInfo != null && menuInfo.targetView != null && (TextView)menuInfo.targetView.findViewById(R.id.textViewMoney) != null)?((TextView)menuInfo.targetView.findViewById(R.id.textViewMoney)).getText().toString() : "";
		String desc = (menuInfo != null && menuInfo.targetView != null && (TextView)menuInfo.targetView.findViewById(R.id.textViewDescrition) != null)?((TextView)menuInfo.targetView.findViewById(R.id.textViewDescrition)).getText().toString() : "";
		String date = (menuInfo != null && menuInfo.targetView != null && (TextView)menuInfo.targetView.findViewById(R.id.textViewDateTime) != null)?((TextView)menuInfo.targetView.findViewById(R.id.textViewDateTime)).getText().toString() : "";
		// Built as ChargeOrder(id, personId, money, desc, date), as the dialogs below show them.
		final ChargeOrder order = new ChargeOrder(chargeId, personId, money, desc, date);
		// Without a charge id, as on a row lacking the chargeid view, no dialog opens and false is
		// returned.
		if(!TextUtils.isEmpty(chargeId)){	
			AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
			switch (item.getItemId()) {
			case MENU_SETTLE:
				builder.setTitle("确定结清本条账目");
				builder.setMessage("请确认结清本条账目"+"\n"+"记账日期："+order.getDate()+"\n"+"记账备注："+order.getDesc()+"\n"+"记账金额："+order.getMoney()+"元"+"\n");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// markChargesPaid takes a list, so the single charge is wrapped in
							// one.
							List<ChargeOrder> bills = new ArrayList<ChargeOrder>();
							bills.add(order);
							final ProgressDialog waitDialog = new ProgressDialog(ChargePayActivity.this);
							waitDialog.setTitle("正在结清账目");
							waitDialog.setMessage("正在结清账目,请稍后！");
							waitDialog.setCancelable(false);
							waitDialog.show();
							
							chargeService.markChargesPaid(bills,
									new ActionCallback(){
								    @Override
								    public void onSuccess(){
								    	waitDialog.dismiss();
								    	// Sync is turned on only on success, but the list reloads
								    	// either way so the screen matches the stored state.
								    	AppConfig.enableSync = true;
								    	handler.post(refreshTask);					
								    }

									@Override
									public void onFailure() {
										waitDialog.dismiss();
										handler.post(refreshTask);	
									}

							});
						}
					});	
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
					});				
				builder.create().show();
				break;

			case MENU_MODIFY:
				builder.setTitle("确定修改本条账目");
				builder.setMessage("请确认修改本条账目"+"\n"+"记账日期："+order.getDate()+"\n"+"记账备注："+order.getDesc()+"\n"+"记账金额："+order.getMoney()+"元"+"\n");
				
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//查找personid对应的客户信息
								PersonService service = new PersonService(ChargePayActivity.this);
								// The customer record supplies the extras below; its getNameEn
								// value is passed as "phone" and getParentCode as "address".
								AreaEntry p = service.getPerson(personId);

							//跳转到新增欠款页面并把参数传递过去
								Intent intent = new Intent(ChargePayActivity.this, ChargeInPutActivity.class);
								intent.putExtra("isupdatecharge", "true");
								intent.putExtra("istemppaycharge", "false");
								intent.putExtra("chargeid", String.valueOf(chargeId));
								intent.putExtra("money", money);
								intent.putExtra("desc", desc);
								intent.putExtra("date", date);
								intent.putExtra("personid", String.valueOf(p.getCode()));
								intent.putExtra("name", p.getNameCn());
								intent.putExtra("phone", p.getNameEn());
								intent.putExtra("address", p.getParentCode());
								startActivity(intent);
								// This screen is closed right after the edit screen is started.
								ChargePayActivity.this.finish();
						}
					});		
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();						
							}
					});
				builder.create().show();
				break;

			case MENU_DELETE:
				builder.setTitle("确定删除本条账目");
				builder.setMessage("请确认删除本条账目"+"\n"+"记账日期："+order.getDate()+"\n"+"记账备注："+order.getDesc()+"\n"+"记账金额："+order.getMoney()+"元"+"\n");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog waitDialog = new ProgressDialog(ChargePayActivity.this);
							waitDialog.setTitle("正在删除账目");
							waitDialog.setMessage("正在删除账目,请稍后！");
							waitDialog.setCancelable(false);
							waitDialog.show();	
							
							chargeService.deleteCharge(chargeId,new ActionCallback(){
							    @Override
							    public void onSuccess() {
							    	waitDialog.dismiss();
							    	AppConfig.enableSync = true;
							    	handler.post(refreshTask);					
							    }

								@Override
								public void onFailure() {
									waitDialog.dismiss();
									handler.post(refreshTask);
									
								}		
							});
						}
					});			
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();							
							}
				});
				builder.create().show();
				break;
				
			case MENU_ADD_SAME:
				// The picker starts at the last date picked for a copy, or at today when none was
				// saved.
				Calendar cale=Calendar.getInstance(Locale.CHINA);
				cale.setTime(new java.util.Date());
				SharedPreferences   readPre=getSharedPreferences("charge", MODE_PRIVATE); 
				year=readPre.getInt("chargeyear", cale.get(Calendar.YEAR));
				month=readPre.getInt("chargemonth", cale.get(Calendar.MONTH));
				day=readPre.getInt("chargeday", cale.get(Calendar.DAY_OF_MONTH));
				
				// Setting showConfirm here allows one duplicate confirmation for this pick.
				showConfirm=true;
				DatePickerDialog dialog=new DatePickerDialog(this
						//new DatePickerDialog.OnDateSetListener()是一个回调方法，主要是对选择的日期时间进行获取，并显示
		            		, new DatePickerDialog.OnDateSetListener() {
		            	
						@Override
						public void onDateSet(DatePicker view, int myyear, int monthOfYear,
								int dayOfMonth) {
							// The deprecated Date constructor takes the year minus 1900 and a
							// zero-based month, the same month numbering DatePicker reports, so
							// monthOfYear 0 formats as month "01".
							Date dt=new Date(myyear-1900,monthOfYear,dayOfMonth);					
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
							String formatdate=sdf.format(dt);
							// The confirmation reuses the long-pressed row's charge id, customer,
							// amount and remark, with the new date.
							confirmDuplicateRecord(chargeId, personId, formatdate,money,desc);
							//保存到首选项
							SharedPreferences   readPre=getSharedPreferences("charge", MODE_PRIVATE); 
							SharedPreferences.Editor editor=readPre.edit(); //生成编辑器
							// The pick is saved so the next copy starts on this date.
							editor.putInt("chargeyear",myyear);  
							editor.putInt("chargemonth", monthOfYear);
							editor.putInt("chargeday", dayOfMonth);
							editor.commit();
						}
					},year, month, day);		
					dialog.show();//创建alertdialog并显示	
				return false;
		}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item shares the app instead of opening settings; home closes this screen.
		if (id == R.id.action_settings) {
			ChargeUtils.shareApp(this);
			return true;
		}
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_pay);

		// priceFormat must exist before queryBills runs, since handler and the adapter format with
		// it.
		priceFormat = new DecimalFormat("#0.00");

		Intent intent = getIntent();

		// Without extras there is no customer to show, so the activity closes at once.
		if (intent == null || intent.getExtras() == null) {
			this.finish();//加入判断避免空指针错误
			return;
		}
		personId = intent.getExtras().getString("personid");
		customerName = intent.getExtras().getString("name");
		phone =  intent.getExtras().getString("phone");
		customerAddress = intent.getExtras().getString("address");
		fromSearch=intent.getExtras().getString("isSearchBtn");//判断是不是从查询窗口过来的,true为是,false为其他

		nameText = (TextView) findViewById(R.id.textViewName);
		TextView phoneText = (TextView) findViewById(R.id.textViewPhone);
		TextView addressText = (TextView) findViewById(R.id.textViewAddress);

		nameText.setText(customerName);
		// Phone and address rows are hidden when empty instead of showing blank text.
		if(TextUtils.isEmpty(phone)){
			phoneText.setVisibility(View.GONE);
		}else{
			phoneText.setText(phone);
			phoneText.setVisibility(View.VISIBLE);
		}
		if(TextUtils.isEmpty(customerAddress)){
			addressText.setVisibility(View.GONE);
		}else{
			addressText.setText(customerAddress);
			addressText.setVisibility(View.VISIBLE);
		}
		// prefs is read by handler's sort, the sort icon and sendDebtReminder.
		prefs = getSharedPreferences("charge", MODE_PRIVATE);
		msgIcon= (ImageView) findViewById(R.id.imageViewMsg);
		msgIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否有手机号
				if(TextUtils.isEmpty(phone)){
					Toast.makeText(ChargePayActivity.this, "该用户没有录入手机号，暂不能发消息", Toast.LENGTH_LONG).show();
					return;
				}

				// Without the SEND_SMS permission a dialog explains why and then RxPermissions
				// asks for it. A grant goes straight on to sendDebtReminder; a refusal shows where
				// to turn the permission on.
				if (PermissionChecker.checkSelfPermission(ChargePayActivity.this,Manifest.permission.SEND_SMS)!= PackageManager.PERMISSION_GRANTED) {

					AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
					builder.setTitle("温馨提示");
					builder.setMessage("给客户发送账目短信，需要您授予发送短信权限");	
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RxPermissions.getInstance(ChargePayActivity.this)
							.request(Manifest.permission.SEND_SMS).subscribe(new Action1<Boolean>() {
								@Override
								public void call(Boolean granted) {
									if (granted) {
										sendDebtReminder();
										ToastUtils.show(ChargePayActivity.this, "授权成功");
									} else {
										showSmsPermissionTip();
										ToastUtils.show(ChargePayActivity.this, "授权失败");
									}
								}
							});
							return;
						} 
					});			
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
					builder.create().show();
					return;
				}
				sendDebtReminder();
			}
		});

		sortIcon=(ImageView) findViewById(R.id.buttonSort);
		// The sort icon appears only when opened from search, showing the stored order.
		if ("true".equals(fromSearch)) {
			sortIcon.setVisibility(View.VISIBLE);
			if("down".equals(prefs.getString("chargeListSortType", "down"))){
				sortIcon.setImageResource(R.drawable.sortdown);
			}else{
				sortIcon.setImageResource(R.drawable.sortup);
			}
			sortIcon.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// A click applies the opposite of the stored order and then stores that new
					// order. With "down" stored, the comparator below sorts oldest first and "up"
					// is saved, so handler keeps the same order on the next reload.
					String order=prefs.getString("chargeListSortType", "down");//默认降序排列
					//按日期排序
					if (bills != null) {
					Collections.sort(bills, new Comparator<ChargeOrder>() {
						public int compare(ChargeOrder o1, ChargeOrder o2) {
							SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
							String date1=o1.getDate();//日期字符串
							Date d1=null;
							try {
								d1=simpleDateFormat.parse(date1);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							long milliseconds1=d1.getTime();//日期毫秒数
							String date2=o2.getDate();//日期字符串
							Date d2=null;
							try {
								d2=simpleDateFormat.parse(date2);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							long milliseconds2=d2.getTime();//日期毫秒数 
							if("down".equals(order)){
								return Double.compare(milliseconds1,milliseconds2);
							}else{
								return Double.compare(milliseconds2,milliseconds1);
							}		
						}
					});
					}

					// A fresh adapter over a copy shows the new order.
					List<ChargeOrder> orders = new ArrayList<ChargeOrder>();
					if (bills != null&&bills.size() > 0) {
						for (int i = 0; i < bills.size(); i++) {
							orders.add(bills.get(i));
						}
					}
					ChargeListAdapter listAdapter = new ChargeListAdapter(orders);
					billList.setAdapter(listAdapter);

					SharedPreferences.Editor editor;
					if("down".equals(order)){
						sortIcon.setImageResource(R.drawable.sortup);
						editor=prefs.edit();
						editor.putString("chargeListSortType", "up");
					}else{
						sortIcon.setImageResource(R.drawable.sortdown);
						editor=prefs.edit();
						editor.putString("chargeListSortType", "down");
					}
					editor.commit();
				}
			});		
		}else{
			sortIcon.setVisibility(View.GONE);
		}

		submitButton = (Button)findViewById(R.id.buttonSubmitPayCharge);
		printIcon= (ImageView) findViewById(R.id.buttonBluetoothPrinter);
		printDetailIcon= (ImageView) findViewById(R.id.buttonBluetoothDetailPrinter);
		shareIcon = (ImageView) findViewById(R.id.buttonShareCharges);
		shareWxIcon = (ImageView) findViewById(R.id.buttonShareChargesToWX);
		wechatIcon = (ImageView) findViewById(R.id.wechatImageView);
		totalMoneyText = (TextView) findViewById(R.id.textViewAllChargeMoney);
		yearMoneyText = (TextView) findViewById(R.id.textViewYearChargeMoney);
		monthMoneyText = (TextView) findViewById(R.id.textViewMonthChargeMoney);
		totalCountText = (TextView) findViewById(R.id.textViewAllChargeCount);
		yearCountText = (TextView) findViewById(R.id.textViewYearChargeCount);
		monthCountText = (TextView) findViewById(R.id.textViewMonthChargeCount);
		timeText = (TextView) findViewById(R.id.textViewTime);

		// The cut-off time is stamped once, when the screen opens.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new java.util.Date();
		timeText.setText("截止时间："+df.format(now));

		billList = (ListView) findViewById(R.id.listViewChargePayitem);
		billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String hasDetail;
				// position indexes bills directly, which matches because the adapter list is a
				// copy of bills in the same order.
				if (bills == null || bills.size() <= position) {
					Toast.makeText(ChargePayActivity.this, "选择账目错误，请重新", Toast.LENGTH_SHORT).show();
					return;
				}
				//使用数据保存实际的背后的数据
				chargeId = bills.get(position).getId();
				// Whether details exist comes from the row's hasDetail and cover values.
				hasDetail=bills.get(position).getHasDetail();
				String countInfo=bills.get(position).getCover();
				// A row has a detail list when its hasDetail is not "false" or its cover is "1".
				// Otherwise only a toast is shown.
				if(!hasDetail.equals("false")||countInfo.equals("1")){//备注不为false，或count为1时有清单
					// chargeCover keeps "1" only for cover-1 rows; detailHandler checks it when
					// the detail fetch fails.
					if("1".equals(bills.get(position).getCover())){
						chargeCover=bills.get(position).getCover();
					}else{
						chargeCover="";
					}

				}else{
					Toast.makeText(ChargePayActivity.this, "本条账目没有详细记录清单", Toast.LENGTH_SHORT).show();
					return;
				}
				// If hasDetail is not "false", the list is fetched first. Otherwise the detail
				// screen opens straight away with arg1 0.
				if(!hasDetail.equals("false")){
					// 列表单击事件中控制Activity切换
					final ProgressDialog waitDialog = new ProgressDialog(ChargePayActivity.this);
					waitDialog.setTitle("获取账目详细信息");
					waitDialog.setMessage("获取账目详细信息,请等待！");
					waitDialog.setCancelable(false);
					waitDialog.show();

					// Both callbacks store the result in detailList and message detailHandler with
					// the wait dialog: arg1 0 on success, 1 on failure.
					new DebtService(ChargePayActivity.this).getBillDetails(chargeId,
							new ChargeListCallback() {
								@Override
								public void onSuccess(List<ListItem> items) {
									detailList = items;
									Message message = new Message();
									message.arg1 = 0;
									message.obj = waitDialog;
									detailHandler.sendMessage(message);
								}

								@Override
								public void onFailure() {
									detailList = null;
									Message message = new Message();
									message.arg1 = 1;
									message.obj = waitDialog;
									detailHandler.sendMessage(message);
								}
							});
				}else{
					// No wait dialog was shown on this path, so obj stays null.
					Message message = new Message();
					message.arg1 = 0;
					detailHandler.sendMessage(message);
				}
			}
		});
		// chargeService is created before any listener that uses it can run.
		chargeService = new ChargeService(this);

		//获取所有账目信息并填入
		queryBills();
		//为页面上的listView控件注册上下文菜单
		registerForContextMenu(billList);

		//结清所有账目
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The wait dialog is shown under the confirmation, so it is already up when the
				// request starts. Cancel, the back key or a tap outside closes both.
				if(bills != null && bills.size() != 0){
					final ProgressDialog progress = new ProgressDialog(
							ChargePayActivity.this);
					progress.setTitle("结清账目进行中");
					progress.setMessage("正在批量结清账目,请稍后！");
					progress.setCancelable(false);
					progress.show();
					AlertDialog.Builder builder=new AlertDialog.Builder(ChargePayActivity.this);
					builder.setMessage("请确认结算全部账目！");
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stays disabled until refreshTask runs, so a second tap cannot start
							// another settle-all.
							submitButton.setEnabled(false);	
							// The whole current bills list is passed; both outcomes close the wait
							// dialog and reload.
							chargeService.markChargesPaid(bills,
									new ActionCallback() {
										@Override
										public void onSuccess() {
											progress.dismiss();
											AppConfig.enableSync = true;
											handler.post(refreshTask);
											// runOnUiThread puts the toast on the UI thread,
											// whichever thread the callback runs on.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast
													.makeText(ChargePayActivity.this,
															"账目全部结算成功", Toast.LENGTH_LONG)
															.show();
												}
											});
										}
										@Override
										public void onFailure() {
											progress.dismiss();
											handler.post(refreshTask);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(ChargePayActivity.this,
															"账目结算失败，请查看结算状态",
															Toast.LENGTH_LONG).show();
												}
											});
										}
									});

						}
					});	
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progress.dismiss();
								}
							});			
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							progress.dismiss();
						}
					});
					builder.create().show();
				}
				else
				{
					Toast.makeText(ChargePayActivity.this,
							"该用户没有账目信息,无法结账！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// 设置打印快捷事件
		printIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//判断蓝牙是否已经连接了，
				String temBlueToothMAC=getSharedPreferences("charge", MODE_PRIVATE).getString("BlueToothDeviceAddress","");
				if("".equals(temBlueToothMAC)){
					Toast.makeText(ChargePayActivity.this, "您目前还没连接蓝牙打印机,暂时无法打印！", Toast.LENGTH_SHORT) 
					.show();
					return;
				}
				//查询结果数组，不为空才打印数据
				if(bills != null  && bills.size()!= 0){
					//确认打印的提示框
					AlertDialog.Builder builder = new AlertDialog.Builder(	
							ChargePayActivity.this);
					builder.setTitle("温馨提示");
					builder.setMessage("如果用户索要账目清单，可以推荐安装本应用，用手机号注册立即可以查账，节省打印成本，要保证手机号和您录入的该用户手机号一致！！！");
					builder.setCancelable(true);
					builder.setPositiveButton("继续打印",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//办法用来实现蓝牙打印数据的发送
									String resultString;//打印数据
									try {
										//多拼接一些文字
										resultString ="客户："+nameText.getText()+" 总金额："+totalMoneyText.getText()+"元"+"\n";
										// Columns are left-aligned with String.format padding:
										// header fields to 10 and 6 characters, row date and
										// amount to 12 and 8; the remark runs to the end of the
										// line.
										resultString+=String.format("%-10s","日期")+String.format("%-6s","金额")+"备注"+"\n";
										for(ChargeOrder item:bills){
											resultString+=String.format("%-12s",item.getDate())+String.format("%-8s",printedAmount(item))+item.getDesc()+"\n";
										}
										// Constructing BluetoothPrinter with the text is all this
										// code does to print it.
										new BluetoothPrinter(ChargePayActivity.this, resultString);
									}catch (Exception e) {
										// Any failure while building or sending the text stops the
										// whole print and is only logged.
										Log.i(logTag, "打印数据出错");
									}

								}
							});
					builder.setNegativeButton("算了不打印了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.i(logTag, "店主取消了打印用户数据");
								}
							});
					builder.create().show();
				}else{
					Toast.makeText(ChargePayActivity.this, "该用户没有账目信息,无法打印！", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});

		printDetailIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//判断蓝牙是否已经连接了，
				String temBlueToothMAC=getSharedPreferences("charge", MODE_PRIVATE).getString("BlueToothDeviceAddress","");
				if("".equals(temBlueToothMAC)){
					Toast.makeText(ChargePayActivity.this, "您目前还没连接蓝牙打印机,暂时无法打印！", Toast.LENGTH_SHORT) 
					.show();
					return;
				}
				//查询结果数组，不为空才打印数据
				if(bills != null  && bills.size()!= 0){
					//确认打印的提示框
					AlertDialog.Builder builder = new AlertDialog.Builder(	
							ChargePayActivity.this);
					builder.setTitle("温馨提示");
					builder.setMessage("如果用户索要账目清单，可以推荐安装本应用，用手机号注册立即可以查账，节省打印成本，要保证手机号和您录入的该用户手机号一致！！！");
					builder.setCancelable(true);
					builder.setPositiveButton("继续打印",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//办法用来实现蓝牙打印数据的发送
									String resultString;//打印数据
									try {
										//拼接一些详细文字
										ChargeService temChargeService = new ChargeService(ChargePayActivity.this);//获取账目表对象
										//多拼接一些文字
										resultString ="客户："+nameText.getText()+
												" 总金额："+totalMoneyText.getText()+"元"+"\n";
										resultString+=String.format("%-10s","日期")+String.format("%-6s","金额")+"备注"+"\n";
										for(ChargeOrder item:bills){
											resultString+=String.format("%-12s",item.getDate())+String.format("%-8s",printedAmount(item))+item.getDesc()+"\n";							
											// Each charge's detail items are loaded from
											// ChargeService and printed under that charge's line.
											chargeDetails=temChargeService.getChargeDetails(item.getId());
											for(ListItem detail:chargeDetails){
												// Each item prints as name:level*price=total, so
												// level 2 at price "3.5" for an item X gives
												// "|X:2*3.5=7.00".
												resultString+="|"+detail.getName()+":"+detail.getLevel()+"*"+detail.getPrice()+"="+priceFormat.format(detail.getLevel()*Double.valueOf(detail.getPrice()))+"\n";
											}					
										}						
										new BluetoothPrinter(ChargePayActivity.this, resultString);
									}catch (Exception e) {
										Log.i(logTag, "打印数据出错");
									}
								}
							});
					builder.setNegativeButton("算了不打印了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.i(logTag, "店主取消了打印用户数据");
								}
							});
					builder.create().show();
				}else{
					Toast.makeText(ChargePayActivity.this, "该用户没有账目信息,无法打印！", Toast.LENGTH_SHORT)
					.show();
				}	
			}
		});

		shareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares this customer's charges for the signed-in user through ChargeUtils.
				ChargeUtils.sharePersonCharges(ChargePayActivity.this,((ChargeApplication) getApplicationContext()).getCurrentUser(), personId);
				return;
			}
		});

		// The share icon and the WeChat icon send the same screenshot.
		shareWxIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareScreenshotToWeChat();
				return;
			}
		});

		wechatIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareScreenshotToWeChat();
				return;
			}
		});

		//设置app在顶部导航左侧显示返回图标
		ActionBar actionBar = getSupportActionBar();
		// The home arrow is handled in onOptionsItemSelected, which finishes the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/** A charge's amount as the printer shows it; an empty amount is printed empty. */
	private String printedAmount(ChargeOrder item) {
		// Empty amounts, null or "", are returned unchanged; others pass through priceFormat, so
		// "7" prints as "7.00". A non-numeric amount throws, which ends the print in its catch.
		return TextUtils.isEmpty(item.getMoney()) ? item.getMoney() : priceFormat.format(Double.parseDouble(item.getMoney()));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled. For SEND_SMS, a grant goes on to sendDebtReminder, and a
		// denial shows the settings hint and stops scanning the results.
		switch (requestCode) {
			case 1:
				if (permissions != null && grantResults != null) {
					for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
						if(TextUtils.equals(permissions[i],Manifest.permission.SEND_SMS)){
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
								sendDebtReminder();
							} else {
								new AlertDialog.Builder(this)
										.setTitle("温馨提示！")
										.setMessage("发送短信权限被关闭，请前往设置->应用管理->权限管理->赊账记账->权限中打开发送短信权限，才能正常发送短信！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										})
										.show();
								break;
							}
						}
					}
				}
				break;
			default:
				break;
		}
		// The superclass is called for every request code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Adapter over a copy of bills with two row layouts, a charge row and a month summary row.
	 */
	public final class ChargeListAdapter extends BaseAdapter{

		private List<ChargeOrder> items;

		public ChargeListAdapter(List<ChargeOrder> items)
		{
			this.items = items;
		}

		public List<ChargeOrder> getItems() {
			return items;
		}

		public void setItems(List<ChargeOrder> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			ChargeOrder item = items.get(position);
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types match getItemViewType, so a recycled convertView has the layout its
			// row type needs.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Rows whose note is "month" are summary rows (type 1); all others are charge rows
			// (type 0).
			return items.get(position).getNote().equals("month") ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChargeOrder item = items.get(position);

			if(!item.getNote().equals("month")){
				if(convertView == null){
					convertView = LayoutInflater.from(ChargePayActivity.this).inflate(R.layout.search_charge_item_view, null);
				}
				// The hidden chargeid and personid views hold the values onContextItemSelected
				// reads back.
				TextView chargeIdText = (TextView) convertView.findViewById(R.id.chargeid);
				TextView personIdText = (TextView) convertView.findViewById(R.id.personid);
				TextView moneyText = (TextView) convertView.findViewById(R.id.textViewMoney);
				TextView timeText = (TextView) convertView.findViewById(R.id.textViewDateTime);
				TextView descText = (TextView) convertView.findViewById(R.id.textViewDescrition);
				TextView confirmText = (TextView) convertView.findViewById(R.id.textViewIsConfirm);

				chargeIdText.setText(item.getId());
				personIdText.setText(item.getPersonId());
				try{
					// Numeric amounts show with two decimals; anything that fails to parse is
					// shown as stored.
					String price =  priceFormat.format(Double.parseDouble(item.getMoney()));
					moneyText.setText(price);
				}catch(Throwable ex){
					moneyText.setText(item.getMoney());
				}
				timeText.setText(item.getDate());
				descText.setText(item.getDesc());
				// getIsConfirm() "true" marks a charge as confirmed.
				if(item.getIsConfirm().equals("true")){
					confirmText.setText("已确认");
					confirmText.setTextColor(Color.BLACK);
				} else {
					confirmText.setText("未确认");
					// Unconfirmed charges are marked in red.
					confirmText.setTextColor(Color.parseColor("#E53935"));
				}
			}else{
				if(convertView == null){
					// Summary rows show only the amount and the date text.
					convertView = LayoutInflater.from(ChargePayActivity.this).inflate(R.layout.static_person_charge_month_item_view, null);
				}
				TextView moneyText = (TextView) convertView.findViewById(R.id.textViewMoney);
				TextView timeText = (TextView) convertView.findViewById(R.id.textViewDateTime);

				try{
					String price =  priceFormat.format(Double.parseDouble(item.getMoney()));
					moneyText.setText(price);
				}catch(Throwable ex){
					moneyText.setText(item.getMoney());
				}
				timeText.setText(item.getDate());
			}

			return convertView;
		}
	}
}
