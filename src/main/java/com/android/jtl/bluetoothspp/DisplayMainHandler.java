/*
 * Runs the main display screen's work from messages keyed by what. Values 0 and 1 send two fixed
 * commands, 2 starts preparation, and 3 refreshes the connection icon from the bound service's
 * state.
 */
package com.android.jtl.bluetoothspp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class DisplayMainHandler extends Handler {

    final DisplayMainActivity activity;

    DisplayMainHandler(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("DisplayMainActivity", "handler msg.what = " + msg.what);
        // Any other what value falls through the switch and is only logged.
        switch (msg.what) {
        case 0:
            activity.sendCommand("[0x11][EWSPP][0005]");
            break;
        case 1:
            activity.sendCommand("[0x11][EWSPP][000A]");
            break;
        case 2:
            activity.prepareStart();
            break;
        case 3:
            // 3 is the connected state of the service
            if (activity.btService != null
                    && activity.btService.getConnState() == 3) {
                activity.connStateIcon
                        .setImageResource(R.drawable.control_con_state_connected);
            } else {
                // A null service also shows the disconnected icon, so the icon is set even before
                // binding completes.
                activity.connStateIcon
                        .setImageResource(R.drawable.control_con_state_disconnected);
            }
            break;
        }
    }

}
