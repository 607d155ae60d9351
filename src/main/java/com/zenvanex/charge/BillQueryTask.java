/*
 * Inserts a copy of an existing charge on a worker thread, using the values held by
 * BillQueryListener. It gets a fresh id from ChargeUtils.generateId. If the person id, new id,
 * date or amount is empty, it stops after posting a toast to the UI thread. Otherwise it builds an
 * unpaid ChargeOrder and hands it, with the source charge id, to ChargeService.insertCharge, whose
 * BillQueryCallback refreshes the activity on success.
 */
package com.zenvanex.charge;

import android.text.TextUtils;
import android.widget.Toast;

import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.utils.ChargeUtils;

class BillQueryTask implements Runnable {
    final BillQueryListener listener;

    BillQueryTask(BillQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String id = ChargeUtils.generateId();
            if (TextUtils.isEmpty(listener.personId) || TextUtils.isEmpty(id) || TextUtils.isEmpty(listener.date) || TextUtils.isEmpty(listener.money)) {
                listener.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(listener.activity, "查询账目失败", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            final ChargeOrder bill = new ChargeOrder(id, listener.personId,
                    listener.money, listener.desc, listener.date);
            bill.setIsPay("false");
            new ChargeService(listener.activity).insertCharge(bill, this.listener.chargeId, new BillQueryCallback(this));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
