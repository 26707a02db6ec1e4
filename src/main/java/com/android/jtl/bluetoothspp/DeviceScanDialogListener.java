/*
 * Connects a message dialog's two buttons to the device scan screen: the left button closes that
 * screen, while the right button only logs the click.
 */
package com.android.jtl.bluetoothspp;

import android.util.Log;

import com.android.jtl.bluetoothspp.dialog.DialogActionListener;

class DeviceScanDialogListener implements DialogActionListener{

    final DeviceScanActivity activity;

    DeviceScanDialogListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRightClick() {
        Log.d("DeviceScanActivity", "click right");

    }

    @Override
    public void onLeftClick() {
        Log.d("DeviceScanActivity", "click left");
        activity.finish();
    }

}
