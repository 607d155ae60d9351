package com.zenvanex.charge.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvanex.charge.ChargeApplication;
import com.zenvanex.charge.model.Address;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.Contact;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.sync.PersonSyncTask;
import com.zenvanex.charge.utils.AccountListCallback;
import com.zenvanex.charge.utils.BillListCallback;
import com.zenvanex.charge.utils.ChargeListCallback;
import com.zenvanex.charge.utils.ContactListCallback;
import com.zenvanex.charge.utils.ResultCallback;

import java.util.List;

/**
 * Runs the PersonSyncTask requests on a worker thread. PersonSyncTask answers an empty list both
 * when there is nothing and when the request fails, so an empty list is reported as onFailure.
 * The callbacks run on the worker thread, except getDebts's, which are delivered on the main
 * thread. The user is the one logged in (ChargeApplication).
 */
public class DebtService {
	private Context context;
	private PersonSyncTask syncTask;

	public DebtService(Context context) {
		this.context = context;
		this.syncTask = new PersonSyncTask();
	}

	private String getUserId() {
		return ((ChargeApplication) context.getApplicationContext()).getCurrentUser();
	}

	private void deliverBills(List<ChargeOrder> bills, BillListCallback callback) {
		if (bills.size() > 0) {
			callback.onSuccess(bills);
		} else {
			callback.onFailure();
		}
	}

	private void deliverDetails(List<ListItem> details, ChargeListCallback callback) {
		if (details.size() > 0) {
			callback.onSuccess(details);
		} else {
			callback.onFailure();
		}
	}

	/**
	 * A shop's (userId) unpaid charges of its customer personId: the shop's account
	 * (ChargePayActivity) and the customer's debts there (DebtChargesActivity).
	 */
	public void getBillList(final String userId, final String personId, final BillListCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliverBills(syncTask.getDebtCharges(userId, personId), callback);
			}
		}).start();
	}

	/**
	 * The goods lines of one charge (ChargePayActivity, SearchPaymentActivity, DebtChargesActivity).
	 */
	public void getBillDetails(final String chargeId, final ChargeListCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliverDetails(syncTask.getChargeDetails(getUserId(), chargeId), callback);
			}
		}).start();
	}

	/**
	 * The logged-in user confirms a charge a shop recorded against him.
	 */
	public void confirmCharge(final String chargeId, final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (syncTask.confirmDebt(chargeId, getUserId())) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		}).start();
	}

	/**
	 * The logged-in user's points history (VipPointsRecordActivity).
	 */
	public void queryPointsRecords(final AccountListCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Address> records = syncTask.getVipPointRecords(getUserId());
				if (records.size() > 0) {
					callback.onSuccess(records);
				} else {
					callback.onFailure();
				}
			}
		}).start();
	}

	/**
	 * The shops where the logged-in user's phone is a customer. Delivered on the main thread.
	 */
	public void getDebts(final ContactListCallback callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final String phone = ((ChargeApplication) context.getApplicationContext()).getPhone();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Contact> debts = syncTask.getDebts(phone);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (debts.size() > 0) {
							callback.onSuccess(debts);
						} else {
							callback.onFailure();
						}
					}
				});
			}
		}).start();
	}
}
