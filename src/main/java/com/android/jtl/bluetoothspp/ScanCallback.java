package com.android.jtl.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Set;

/**
 * The search view's callback on DeviceScanActivity: Bluetooth on or off, and a search started.
 */
class ScanCallback implements ConnectionCallback {

    /**
     * Holder class.
     */
    final DeviceScanActivity activity;

    /**
     * Ctor.
     * 
     * @param activity Holder class instance.
     */
    ScanCallback(DeviceScanActivity activity) {
        this.activity = activity;
    }

    /**
     * Connects for the first bonded device with a known name. Only when none exists does it start
     * discovery, and only if searching is true.
     */
    @Override
    public void onSearchChanged(boolean searching) {
        Log.d("DeviceScanActivity", "mCallback  connectedSucc = " + activity.started);
        // Until help is marked displayed, the second help view replaces the first.
        if (!Util.isDisplayHelp(activity)) {
            activity.helpOne.setVisibility(View.INVISIBLE);
            activity.helpTwo.setVisibility(View.VISIBLE);
        }

        if (activity.bluetoothAdapter != null) {
            // Discovery is cancelled before either connecting or restarting it.
            if (activity.bluetoothAdapter.isDiscovering()) {
                activity.bluetoothAdapter.cancelDiscovery();
            }
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (Util.isValidDevice(device.getName())) {
                        if (activity.btService != null) {
                            activity.btService.connect();
                        }
                        // Clearing pending copies before posting shows the popup once, 1 s later.
                        activity.handler.removeMessages(2);
                        activity.handler.sendEmptyMessageDelayed(2, 1000);
                        return;
                    }
                }
            }
            Log.d("DeviceScanActivity", "start discovery");
            if (searching) {
                activity.bluetoothAdapter.startDiscovery();
            }
        }
    }

    @Override
    public boolean isBluetoothEnabled() {
        if (activity.bluetoothAdapter != null) {
            // Reports whether the adapter is enabled, not whether a device is linked.
            return activity.bluetoothAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public void enableBluetooth() {
        // If the adapter is null, then Bluetooth is not supported
        if (activity.bluetoothAdapter == null) {
            // A null adapter means no Bluetooth on this device, so the screen closes.
            Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            // If BT is not on, request that it be enabled.
            if (!activity.bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 identifies the enable result in the activity.
                activity.startActivityForResult(enableIntent, 1);
            }
        }
    }

}
