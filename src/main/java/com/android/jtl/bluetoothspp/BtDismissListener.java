/*
 * Stops the service's alarm whenever the dialog this is attached to is dismissed, by any means, by
 * calling BtService.stopAlarm.
 */
package com.android.jtl.bluetoothspp;

import android.content.DialogInterface;
import android.util.Log;

class BtDismissListener implements DialogInterface.OnDismissListener {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor.
     * 
     * @param service Holder class instance.
     */
    BtDismissListener(BtService service) {
        this.service = service;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("BtService", "OnDismissListener");
        service.stopAlarm();
    }

}
