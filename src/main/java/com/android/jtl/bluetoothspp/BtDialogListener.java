package com.android.jtl.bluetoothspp;

import android.util.Log;

import com.android.jtl.bluetoothspp.dialog.DialogActionListener;

class BtDialogListener implements DialogActionListener {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor. Let this object has an instance BtService.
     * 
     * @param service Holder class instance.
     */
    BtDialogListener(BtService service) {
        this.service = service;
    }

    @Override
    public void onRightClick() {
        Log.d("BtService", "click right btn");
    }

    /**
     * Only the left button schedules a click check; the right one only logs.
     */
    @Override
    public void onLeftClick() {
        Log.d("BtService", "click left btn");
        service.stopAlarm();
    }

}
