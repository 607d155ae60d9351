/*
 * Wires a RadioGroup that switches three views, then shows a non-cancelable dialog while a new
 * thread runs DataInitializer's four sync steps in order. That thread then posts the dialog to
 * syncHandler, which loads the customer list, starts the debt request and sets synced so onResume
 * can refresh customers. The persons and debts fields hold the records behind the two adapters, so
 * click handlers turn a row position into Intent extras for the next screen. Options menu ids from
 * Menu.FIRST index MENU_SCREENS. Four ids after them run actions here, and the two that call the
 * backend use new threads and return through personListView.post.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.model.Contact;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.service.DebtService;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.sync.DataCenterSyncClient;
import com.zenvanex.charge.sync.DataInitializer;
import com.zenvanex.charge.sync.PersonSyncTask;
import com.zenvanex.charge.tabhost.GoodsFragment;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.ContactListCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The start after login: syncs the user's data, then shows the customers with their unpaid totals,
 * "my debts" (the shops where the user's phone is a customer) and the goods tab. The options menu
 * leads to the other screens.
 */
public class MainActivity extends ActionBarActivity {
	/**
	 * Indexed by menu id minus Menu.FIRST and paired by position with MENU_TITLES, so both arrays
	 * must keep the same length and order. The second StatisticsByDateActivity entry is the
	 * this-month variant.
	 */
	private static final Class<?>[] MENU_SCREENS = { StatisticsByDateActivity.class, StatisticsByDateActivity.class,
			StatisticsByMonthActivity.class, StatisticsByAddressActivity.class, StatisticsByAddressToListActivity.class,
			UserManagerActivity.class, SetProfileInfoActivity.class, ChangePhoneNumActivity.class,
			VipPointsRecordActivity.class, AboutActivity.class };
	private static final String[] MENU_TITLES = { "按日期统计", "按日期统计(本月)", "按月统计", "按地址统计(图)", "按地址统计(列表)",
			"删除客户", "账户信息", "更换登录手机号", "积分记录", "关于" };
	/**
	 * Menu.FIRST is 1, so this is id 2, the entry at index 1 of MENU_SCREENS.
	 */
	private static final int MENU_THIS_MONTH = Menu.FIRST + 1;
	/**
	 * With ten screens the action ids are 11 (add customer), 12 (printer), 13 (last goods) and 14
	 * (allow details); adding a screen shifts all four.
	 */
	private static final int MENU_ADD_PERSON = Menu.FIRST + MENU_SCREENS.length;
	private static final int MENU_PRINTER = MENU_ADD_PERSON + 1;
	private static final int MENU_LAST_GOODS = MENU_ADD_PERSON + 2;
	private static final int MENU_ALLOW_DETAILS = MENU_ADD_PERSON + 3;
	private ListView personListView;
	private ListView debtListView;
	/**
	 * Replaced together with personListView's adapter in loadPersons, so a row position is also an
	 * index into this list.
	 */
	private List<AreaEntry> persons;
	/**
	 * Set only in loadDebts' onSuccess, the same moment debtListView first gets an adapter, so no
	 * debt row can be tapped while this is null.
	 */
	private List<Contact> debts;
	private boolean synced = false;
	/**
	 * Two decimals with at least one integer digit: 3 shows as 3.00, 12.5 as 12.50 and 0.5 as
	 * 0.50.
	 */
	private DecimalFormat moneyFormat = new DecimalFormat("#0.00");

	/**
	 * Gets the sync thread's message on the main thread: closes the dialog in msg.obj and fills
	 * the lists.
	 */
	private Handler syncHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			((ProgressDialog) msg.obj).cancel();
			// The Handler was created as a field while the activity was constructed on the main
			// thread, so this runs there. synced is set before loading so any later onResume
			// reloads.
			synced = true;
			loadPersons();
			loadDebts();
			return false;
		}
	});

	/**
	 * Reads every local person and asks ChargeService for each unpaid total, which must parse as a
	 * double. A total of 12.5 ends the row as 12.50 followed by 元.
	 */
	private void loadPersons() {
		ChargeService chargeService = new ChargeService(this);
		persons = new PersonService(this).getAllPersons();
		List<String> rows = new ArrayList<String>();
		for (AreaEntry person : persons) {
			rows.add(person.getNameCn() + "    欠款"
					+ moneyFormat.format(Double.parseDouble(chargeService.getUnpaidTotal(person.getCode()))) + "元");
		}
		personListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * Called once, after the sync. An empty answer arrives as onFailure, which sets no adapter, so
	 * the debt list then stays blank.
	 */
	private void loadDebts() {
		// DebtService delivers these callbacks on the main thread.
		new DebtService(this).getDebts(new ContactListCallback() {
			@Override
			public void onSuccess(List<Contact> list) {
				debts = list;
				List<String> rows = new ArrayList<String>();
				for (Contact debt : list) {
					rows.add(debt.getName() + "    " + debt.getAddress());
				}
				debtListView.setAdapter(new ArrayAdapter<String>(MainActivity.this,
						android.R.layout.simple_list_item_1, rows));
			}

			@Override
			public void onFailure() {
			}
		});
	}

	/**
	 * The extras every customer screen reads; AreaEntry carries a person as code=id, nameCn=name,
	 * nameEn=phone, parentCode=address.
	 */
	private Intent personIntent(Class<?> screen, AreaEntry person) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("personid", person.getCode());
		intent.putExtra("name", person.getNameCn());
		intent.putExtra("phone", person.getNameEn());
		intent.putExtra("address", person.getParentCode());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The bar above the three parts shows the chosen one and hides the others.
		((RadioGroup) findViewById(R.id.radioGroupTabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// All three views are set from the same checked id, so exactly one is visible when
				// the id is one of the three buttons, and none otherwise.
				findViewById(R.id.listViewPersons).setVisibility(checkedId == R.id.radioButtonPersons ? View.VISIBLE : View.GONE);
				findViewById(R.id.listViewDebts).setVisibility(checkedId == R.id.radioButtonDebts ? View.VISIBLE : View.GONE);
				findViewById(R.id.goodsContainer).setVisibility(checkedId == R.id.radioButtonGoods ? View.VISIBLE : View.GONE);
			}
		});
		// After a recreation the FragmentManager restores the GoodsFragment itself; adding it
		// again would put a second one into goodsContainer.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.goodsContainer, new GoodsFragment()).commit();
		}

		personListView = (ListView) findViewById(R.id.listViewPersons);
		personListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = personIntent(ChargeInPutActivity.class, persons.get(position));
				intent.putExtra("isupdatecharge", "false");
				intent.putExtra("istemppaycharge", "false");
				startActivity(intent);
			}
		});
		personListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Indexed by the dialog's which, so it must follow the order of the three item
				// labels below.
				final Class<?>[] screens = { ChargePayActivity.class, SearchPaymentActivity.class,
						StatisticsByMonthActivity.class };
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(persons.get(position).getNameCn());
				builder.setItems(new String[] { "查看账目", "已结账目", "按月统计" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = personIntent(screens[which], persons.get(position));
						intent.putExtra("isSearchBtn", "false");
						startActivity(intent);
					}
				});
				builder.create().show();
				// Returning true consumes the long press, so the short-click listener does not
				// also open ChargeInPutActivity.
				return true;
			}
		});

		debtListView = (ListView) findViewById(R.id.listViewDebts);
		debtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// PersonSyncTask.getDebts fills Contact as province=userid, city=personid,
				// district=isallow.
				Contact debt = debts.get(position);
				Intent intent = new Intent(MainActivity.this, DebtChargesActivity.class);
				intent.putExtra("userid", debt.getProvince());
				intent.putExtra("personid", debt.getCity());
				intent.putExtra("isallow", debt.getDistrict());
				intent.putExtra("name", debt.getName());
				intent.putExtra("phone", debt.getPhone());
				intent.putExtra("address", debt.getAddress());
				startActivity(intent);
			}
		});

		// Nothing else fills the local customers, charges, details and goods the other screens
		// read, so the lists are shown once the sync thread is done.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("同步数据");
		progressDialog.setMessage("正在同步数据,请不要操作！\n同步完成会自动消失！");
		// Only syncHandler closes it, so the lists cannot be reached before the sync ends.
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The four steps run one after another on this thread, and the message is sent only after
		// the last has returned.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataInitializer dataInitializer = new DataInitializer(MainActivity.this,
						((ChargeApplication) getApplication()).getCurrentUser());
				dataInitializer.syncPersons();
				dataInitializer.syncCharges();
				dataInitializer.syncChargeDetails();
				dataInitializer.syncGoods("user");
				// The dialog travels in msg.obj because syncHandler is a field and cannot see this
				// local; handleMessage casts it back and cancels it.
				Message message = new Message();
				message.obj = progressDialog;
				syncHandler.sendMessage(message);
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Totals change after a charge is recorded or settled and customers after a delete.
		if (synced) {
			loadPersons();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// R.menu.charge supplies action_settings and action_share, and onOptionsItemSelected
		// handles both by sharing the app.
		getMenuInflater().inflate(R.menu.charge, menu);
		for (int i = 0; i < MENU_SCREENS.length; i++) {
			menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, MENU_TITLES[i]);
		}
		menu.add(Menu.NONE, MENU_ADD_PERSON, Menu.NONE, "新增客户");
		menu.add(Menu.NONE, MENU_PRINTER, Menu.NONE, "连接蓝牙打印机");
		// Read by ChargeInPutActivity: shows the icon that adds the last bill's goods.
		menu.add(Menu.NONE, MENU_LAST_GOODS, Menu.NONE, "记账时显示上次的商品").setCheckable(true)
				.setChecked(getSharedPreferences("charge", MODE_PRIVATE).getBoolean("addLastChargeGoods", false));
		// Stored by LoginActivity from the login answer: DebtChargesActivity shows the shop's
		// customers the goods lines only where this is set.
		menu.add(Menu.NONE, MENU_ALLOW_DETAILS, Menu.NONE, "允许客户查看账目明细").setCheckable(true)
				.setChecked(getSharedPreferences("charge", MODE_PRIVATE).getBoolean("profileinfoisallow", false));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings || id == R.id.action_share) {
			ChargeUtils.shareApp(this);
			return true;
		}
		// For example, id 4 gives index 3, StatisticsByAddressActivity.
		if (id >= Menu.FIRST && id < Menu.FIRST + MENU_SCREENS.length) {
			Intent intent = new Intent(this, MENU_SCREENS[id - Menu.FIRST]);
			// Read by ChangePhoneNumActivity only: a user signed in without a phone binds one.
			intent.putExtra("isBundLoginPhoneNum", TextUtils.isEmpty(((ChargeApplication) getApplication()).getPhone()));
			// Read by SetProfileInfoActivity only: the shop's name and address as last saved.
			SharedPreferences prefs = getSharedPreferences("charge", MODE_PRIVATE);
			intent.putExtra("name", prefs.getString("profileinfoshopname", null));
			intent.putExtra("address", prefs.getString("profileinfoshopaddress", null));
			// Only id 2 adds the month; id 1 opens the same screen without it. The pattern uses
			// the device's default time zone and gives a four-digit year, a dash and a two-digit
			// month.
			if (id == MENU_THIS_MONTH) {
				// StatisticsByDateActivity then lists this month's days.
				intent.putExtra("dafaultMonth", new SimpleDateFormat("yyyy-MM").format(new Date()));
			}
			startActivity(intent);
			return true;
		}
		if (id == MENU_ADD_PERSON) {
			addPerson();
			return true;
		}
		if (id == MENU_PRINTER) {
			choosePrinter();
			return true;
		}
		if (id == MENU_LAST_GOODS) {
			// A checkable options item does not toggle itself, so the check is flipped here first
			// and the flipped state is what gets saved.
			item.setChecked(!item.isChecked());
			getSharedPreferences("charge", MODE_PRIVATE).edit().putBoolean("addLastChargeGoods", item.isChecked()).commit();
			return true;
		}
		if (id == MENU_ALLOW_DETAILS) {
			allowDetails(item);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the shop's new "customers may see details" setting; only once the backend has it are
	 * the preference and the check changed.
	 */
	private void allowDetails(final MenuItem item) {
		// Taken on the main thread from the check the user sees, before the worker thread starts.
		final boolean allowed = !item.isChecked();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every UI change in the callbacks goes through personListView.post, which runs it
				// on the main thread whatever thread calls back.
				new PersonSyncTask().setSearchChargeDetailsAllowed(
						((ChargeApplication) getApplication()).getCurrentUser(), allowed, new ActionCallback() {
							@Override
							public void onSuccess() {
								getSharedPreferences("charge", MODE_PRIVATE).edit().putBoolean("profileinfoisallow", allowed).commit();
								personListView.post(new Runnable() {
									@Override
									public void run() {
										item.setChecked(allowed);
									}
								});
							}

							@Override
							public void onFailure() {
								personListView.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MainActivity.this, "设置失败，请重新尝试", Toast.LENGTH_LONG).show();
									}
								});
							}
						});
			}
		}).start();
	}

	/**
	 * A new customer goes to the backend (DataCenterSyncClient.syncPersons) and then into the local
	 * person table.
	 */
	private void addPerson() {
		// Index 0 is the name, 1 the phone and 2 the address, matching hints and the order passed
		// to AreaEntry below.
		final EditText[] edits = new EditText[3];
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String[] hints = { "姓名", "电话", "地址" };
		for (int i = 0; i < edits.length; i++) {
			edits[i] = new EditText(this);
			edits[i].setHint(hints[i]);
			layout.addView(edits[i]);
		}
		new AlertDialog.Builder(this).setTitle("新增客户").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the name is required: an empty phone or address is kept as an empty
						// string, and a name of only spaces passes this check.
						if (TextUtils.isEmpty(edits[0].getText())) {
							Toast.makeText(MainActivity.this, "客户姓名不能为空", Toast.LENGTH_LONG).show();
							return;
						}
						// The id is generated on the device, so the same value goes to the backend
						// and into the local table.
						final AreaEntry person = new AreaEntry(ChargeUtils.generateId(), edits[0].getText().toString(),
								edits[1].getText().toString(), edits[2].getText().toString());
						new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean saved = new DataCenterSyncClient(MainActivity.this,
										((ChargeApplication) getApplication()).getCurrentUser())
										.syncPersons(Collections.singletonList(person), "insert");
								// Stored locally only after the backend accepted it, so this path
								// never adds a customer the backend refused.
								if (saved) {
									new PersonService(MainActivity.this).savePerson(person);
								}
								personListView.post(new Runnable() {
									@Override
									public void run() {
										if (saved) {
											loadPersons();
										} else {
											Toast.makeText(MainActivity.this, "新增客户失败", Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}).start();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * The printer ChargePayActivity prints on: one of the paired Bluetooth devices, saved as
	 * "BlueToothDeviceAddress".
	 */
	private void choosePrinter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			Toast.makeText(this, "请先打开蓝牙并配对打印机", Toast.LENGTH_LONG).show();
			return;
		}
		// getBondedDevices returns a Set; copying it into a list fixes one order, so the dialog's
		// which maps back to the device shown at that index.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			// A row is the device name, two spaces and its hardware address; with no paired
			// devices the dialog shows only its title.
			names[i] = devices.get(i).getName() + "  " + devices.get(i).getAddress();
		}
		new AlertDialog.Builder(this).setTitle("连接蓝牙打印机").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the address is saved, and BluetoothPrinter reads it at each print, so the
				// choice applies from the next print on.
				getSharedPreferences("charge", MODE_PRIVATE).edit()
						.putString("BlueToothDeviceAddress", devices.get(which).getAddress()).commit();
			}
		}).show();
	}
}
