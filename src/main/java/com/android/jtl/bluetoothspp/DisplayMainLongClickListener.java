/*
 * On a long press of the box button, sets boxLongClicked on the main display screen and sends the
 * 0005 command. Returning true consumes the press, so no ordinary click follows it.
 */
package com.android.jtl.bluetoothspp;

import android.util.Log;
import android.view.View;

class DisplayMainLongClickListener implements View.OnLongClickListener {

    final DisplayMainActivity activity;

    DisplayMainLongClickListener(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d("DisplayMainActivity", "box_btn long click");
        activity.boxLongClicked = true;
        activity.sendCommand("[0x11][EWSPP][0005]");
        return true;
    }

}
