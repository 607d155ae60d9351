/*
 * Positive-button handler of the duplicate-charge dialog. It holds the charge values picked in
 * ChargePayActivity and, on click, starts a new thread running BillQueryTask with them, so the
 * insert stays off the UI thread.
 */
package com.zenvanex.charge;

import android.content.DialogInterface;

// dialog提示是否有重复的记录
class BillQueryListener implements DialogInterface.OnClickListener {
    final ChargePayActivity activity;
    final String personId;
    final String date;
    final String money;
    final String desc;
    final String chargeId;

    BillQueryListener(ChargePayActivity activity, String personId, String date, String money, String desc, String chargeId) {
        this.activity = activity;
        this.personId = personId;
        this.date = date;
        this.money = money;
        this.desc = desc;
        this.chargeId = chargeId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        new Thread(new BillQueryTask(this)).start();
    }
}
