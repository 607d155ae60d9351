/*
 * Lists the people returned by PersonService, each with a checkbox, and deletes the checked ones
 * after the user confirms. onCreate loads the list into a UserAdapter, whose map keyed by position
 * records which rows are checked. The delete button reads that map, collects the codes of the
 * checked rows, shows a confirm dialog, and then shows a non-cancelable progress dialog while
 * deletePersons runs. The ActionCallback results are sent as Messages to handler, which closes the
 * progress dialog and shows a result dialog. That dialog's button reloads the list, which creates
 * a fresh adapter with every box cleared.
 */
package com.zenvanex.charge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvanex.charge.model.AreaEntry;
import com.zenvanex.charge.service.PersonService;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserManagerActivity extends ActionBarActivity {
	/**
	 * Tag used to log the code of each selected row.
	 */
	public static final String TAG = "UserManagerActivity";
	private ListView listView;
	/**
	 * Replaced on every load that returns a non-null list. It is read directly by the delete
	 * button.
	 */
	private UserAdapter adapter;
	private Button deleteButton;
	protected ActionBar actionBar;

	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * A null result from getAllPersons is skipped, so whatever adapter was set before stays on
	 * screen.
	 */
	private void loadUsers() {
		List<AreaEntry> users = new PersonService(this).getAllPersons();
		if (users != null) {
			adapter = new UserAdapter(users);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Created while the activity is constructed, so it handles messages on that thread, where
	 * dialogs may be touched. Message protocol: obj is the progress dialog to cancel, arg1 is the
	 * number of codes sent, and arg2 is 1 for success or 2 for failure.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The progress dialog is cancelled for every message, including one with an unknown
			// arg2.
			ProgressDialog dialog = (ProgressDialog) msg.obj;
			dialog.cancel();
			AlertDialog alertDialog;
			if (msg.arg2 == 1) {
				// 删除成功
				AlertDialog.Builder success = new AlertDialog.Builder(UserManagerActivity.this);
				success.setTitle("删除用户成功");
				// arg1 is the size of the selection that was sent, so 3 checked rows show 3; it is
				// not a count reported back by the service.
				success.setMessage("恭喜您删除用户成功,成功删除用户总共" + msg.arg1 + "个");
				success.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadUsers();
					}
				});
				alertDialog = success.create();
			} else if (msg.arg2 == 2) {
				// 删除失败
				AlertDialog.Builder failure = new AlertDialog.Builder(UserManagerActivity.this);
				failure.setTitle("删除用户失败");
				failure.setMessage("删除用户失败，请重新操作或反馈意见");
				failure.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadUsers();
					}
				});
				alertDialog = failure.create();
			} else {
				// Any other arg2 shows no dialog, though the progress dialog has already been
				// cancelled.
				return false;
			}
			alertDialog.show();
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_manager);
		listView = (ListView) findViewById(R.id.listViewPerson);
		loadUsers();
		deleteButton = (Button) findViewById(R.id.buttonDeleteSelectUser);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declared final so the nested dialog and service callbacks can still read it
				// after onClick returns.
				final List<String> selected = new ArrayList<String>();
				// Walks positions 0 to getCount()-1. Each position has a map entry because
				// initCheckedStates seeded them all with false.
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getCheckedStates().get(i)) {
						AreaEntry areaEntry = (AreaEntry) adapter.getItem(i);
						Log.i(TAG, areaEntry.getCode());
						selected.add(areaEntry.getCode());
					}
				}
				AlertDialog alertDialog;
				// With zero selected rows, an informational dialog is shown and the service is
				// never called.
				if (selected.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UserManagerActivity.this);
					builder.setTitle("请确认要删除用户");
					builder.setMessage("请您确认要删除用户，您选中要删除的用户总共" + selected.size() + "个");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog progressDialog = new ProgressDialog(UserManagerActivity.this);
							progressDialog.setTitle("正在删除用户");
							progressDialog.setMessage("正在删除用户,请不要操作！\n删除完成会自动关闭！");
							// Not cancelable, so only the message handled by handler closes it.
							progressDialog.setCancelable(false);
							progressDialog.show();
							// A new PersonService is created for each deletion. Both callbacks
							// post a Message to handler rather than touching the UI themselves.
							new PersonService(UserManagerActivity.this).deletePersons(selected, new ActionCallback() {
								@Override
								public void onSuccess() {
									Message msg = new Message();
									msg.obj = progressDialog;
									msg.arg1 = selected.size();
									msg.arg2 = 1;
									handler.sendMessage(msg);
								}

								@Override
								public void onFailure() {
									Message msg = new Message();
									msg.obj = progressDialog;
									msg.arg1 = selected.size();
									msg.arg2 = 2;
									handler.sendMessage(msg);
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
					alertDialog = builder.create();
				} else { // 没有选中要删除用户
					AlertDialog.Builder builder = new AlertDialog.Builder(UserManagerActivity.this);
					builder.setTitle("请选择需要删除的用户");
					builder.setMessage("您没有选择需要删除的用户，请选中您需要删除的用户");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertDialog = builder.create();
				}
				alertDialog.show();
			}
		});

		// Runs after setContentView, because getSupportActionBar is used immediately.
		initActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.charge, menu);
		return true;
	}

	/**
	 * action_settings shares the app and consumes the event. home finishes the activity and still
	 * passes the item on to super.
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

	/**
	 * Checked state lives in checkedStates, keyed by list position, rather than in the CheckBox
	 * views. Recycled row views reuse their boxes for other positions, so the views cannot hold
	 * it.
	 */
	public class UserAdapter extends BaseAdapter {
		private List<AreaEntry> users;
		private HashMap<Integer, Boolean> checkedStates;

		public UserAdapter(List<AreaEntry> users) {
			super();
			this.users = users;

			checkedStates = new HashMap<Integer, Boolean>();
			initCheckedStates();
		}

		// 初始化数值
		private void initCheckedStates() {
			// Puts false for each position from 0 to size-1, so later get(i) calls unbox a real
			// Boolean.
			for (int i = 0; i < users.size(); i++) {
				getCheckedStates().put(i, false);
			}
		}

		public HashMap<Integer, Boolean> getCheckedStates() {
			return checkedStates;
		}

		public List<AreaEntry> getUsers() {
			return users;
		}

		public void setCheckedStates(HashMap<Integer, Boolean> checkedStates) {
			this.checkedStates = checkedStates;
		}

		public void setUsers(List<AreaEntry> users) {
			this.users = users;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the row id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AreaEntry user = users.get(position);
			ViewHolder holder;
			// A new row view is inflated once and its subviews are cached in a ViewHolder set as
			// its tag. A recycled view reuses that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(UserManagerActivity.this).inflate(R.layout.delete_user_item_view, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelectUser);
				holder.idView = (TextView) convertView.findViewById(R.id.personid);
				holder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
				holder.phoneView = (TextView) convertView.findViewById(R.id.textViewPhone);
				holder.addressView = (TextView) convertView.findViewById(R.id.textViewAddress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Field mapping: code to the id view, getNameCn to the name view, getNameEn to the
			// phone view, and getParentCode to the address view.
			holder.idView.setText(String.valueOf(user.getCode()));
			holder.nameView.setText(user.getNameCn());
			holder.phoneView.setText(user.getNameEn());
			holder.addressView.setText(user.getParentCode());
			// A fresh listener is attached on each bind, so a recycled box toggles the entry for
			// the position it currently shows.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkedStates.get(position)) {
						checkedStates.put(position, false);
					} else {
						checkedStates.put(position, true);
					}
					// Passes the same map back in, so the field keeps the same reference.
					setCheckedStates(checkedStates);
				}
			});
			// Runs after the listener is set; setChecked does not trigger an OnClickListener, so
			// binding a row never toggles its state.
			holder.checkBox.setChecked(getCheckedStates().get(position));
			return convertView;
		}

		class ViewHolder {
			CheckBox checkBox;
			TextView idView;
			TextView nameView;
			TextView phoneView;
			TextView addressView;
		}
	}
}
