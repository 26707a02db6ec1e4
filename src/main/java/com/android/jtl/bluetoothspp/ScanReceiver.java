/*
 * Listens for discovery results, and for the service's connect_succed and disconnected broadcasts,
 * on behalf of DeviceScanActivity. A found device with a known name schedules message 2 on the
 * activity's handler one second later, and a repeat find restarts that delay. The service
 * broadcasts hide or show the search UI.
 */
package com.android.jtl.bluetoothspp;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ScanReceiver extends BroadcastReceiver {

    /**
     * Holder class.
     */
    final DeviceScanActivity activity;

    /**
     * Ctor.
     * 
     * @param activity Holder class instance.
     */
    ScanReceiver(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("DeviceScanActivity", "mReceiver action = " + action);

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d("DeviceScanActivity", "find device  name = " + device.getName());
            Log.d("DeviceScanActivity", "if our device  = " + Util.isValidDevice(device.getName()));
            if (Util.isValidDevice(device.getName())) {
                activity.handler.removeMessages(2);
                activity.handler.sendEmptyMessageDelayed(2, 1000);
            }
        } else if ("connect_succed".equals(action)) {
            activity.hideSearchUi();
        } else if ("disconnected".equals(action)) {
            activity.showSearchUi();
        }
        // restartScan runs for every action received, including actions not matched above.
        activity.restartScan();
    }

}
