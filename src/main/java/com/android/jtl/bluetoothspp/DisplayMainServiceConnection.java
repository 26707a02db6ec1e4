/*
 * Tracks the binding between the main display screen and its Bluetooth service. On connect it sets
 * btBound, keeps the service taken from the binder and requests a version check; on disconnect it
 * clears both.
 */
package com.android.jtl.bluetoothspp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class DisplayMainServiceConnection implements ServiceConnection {

    final DisplayMainActivity activity;

    DisplayMainServiceConnection(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("DisplayMainActivity", "onServiceConnected");
        activity.btBound = true;
        // The cast expects the service to hand back a BtBinder; any other binder type throws
        // ClassCastException here.
        BtBinder btBinder = (BtBinder) binder;
        activity.btService = btBinder.getService();
        activity.requestVersionCheck();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.btBound = false;
        activity.btService = null;
    }

}
