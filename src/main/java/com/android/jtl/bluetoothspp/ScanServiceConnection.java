package com.android.jtl.bluetoothspp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class ScanServiceConnection implements ServiceConnection {

    /**
     * Holder class.
     */
    final DeviceScanActivity activity;

    /**
     * Ctor.
     * 
     * @param activity Holder class.
     */
    ScanServiceConnection(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("DeviceScanActivity", "onServiceConnected");
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.
        BtBinder binder = (BtBinder) service;
        // The cast holds only because BtService runs in this process and returns a BtBinder.
        activity.btService = binder.getService();
        // The scan restarts once the service is available.
        activity.restartScan();
    }

    /**
     * Clearing btService makes ScanHandler show the disconnected state.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        activity.btService = null;
    }
}
