/*
 * On a successful insert from BillQueryTask, turns on AppConfig.enableSync and posts the
 * activity's refreshTask to its handler, so the list reloads on the UI thread.
 */
package com.zenvanex.charge;

import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.AppConfig;

class BillQueryCallback implements ActionCallback {
    final BillQueryTask task;

    BillQueryCallback(BillQueryTask task) {
        this.task = task;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
        AppConfig.enableSync = true;
        task.listener.activity.handler.post(task.listener.activity.refreshTask);
    }
}
