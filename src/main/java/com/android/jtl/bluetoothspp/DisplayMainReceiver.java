/*
 * Handles connection broadcasts for the main display screen. On connect_succed or connecting it
 * closes the screen's dialog, and for every action received, handled or not, it then asks for a
 * version check.
 */
package com.android.jtl.bluetoothspp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DisplayMainReceiver extends BroadcastReceiver {

    final DisplayMainActivity activity;

    DisplayMainReceiver(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("connect_succed".equals(action)) {
            Log.d("DisplayMainActivity", "onReceive CONNECT_SUCCED_FLG");
            // On the success path, an exception from dismissDialog is printed and the version
            // check still runs.
            try {
                activity.dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("connecting".equals(action)) {
            activity.dismissDialog();
        }
        activity.requestVersionCheck();
    }

}
