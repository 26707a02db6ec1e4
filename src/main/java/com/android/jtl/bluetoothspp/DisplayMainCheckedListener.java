/*
 * Turns a switch change on the main display screen into a stored setting plus a matching command.
 * Checked stores 1 under noTroubleKey and sends the 0007 command; unchecked stores 0 and sends the
 * 0006 command.
 */
package com.android.jtl.bluetoothspp;

import android.util.Log;
import android.widget.CompoundButton;

class DisplayMainCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final DisplayMainActivity activity;

    DisplayMainCheckedListener(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d("DisplayMainActivity", "switch button checked isChecked = " + isChecked);
        String command;
        if (isChecked) {
            activity.saveSetting(DisplayMainActivity.noTroubleKey, 1);
            command = "[0x11][EWSPP][0007]";
        } else {
            activity.saveSetting(DisplayMainActivity.noTroubleKey, 0);
            command = "[0x11][EWSPP][0006]";
        }
        activity.sendCommand(command);
    }

}
