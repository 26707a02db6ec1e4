package com.android.jtl.bluetoothspp;

import android.util.Log;
import android.widget.CompoundButton;

class DisplayMainCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final DisplayMainActivity activity;

    DisplayMainCheckedListener(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean arg1) {
        Log.d("DisplayMainActivity", "switch button checked arg1 = " + arg1);
        String exec;
        if (arg1) {
            // The setting is saved before the command is sent. Checked stores 1, and unchecked
            // stores 0.
            activity.saveSetting(DisplayMainActivity.noTroubleKey, 1);
            exec = "[0x11][EWSPP][0007]";
        } else {
            activity.saveSetting(DisplayMainActivity.noTroubleKey, 0);
            exec = "[0x11][EWSPP][0006]";
        }
        activity.sendCommand(exec);
    }

}
