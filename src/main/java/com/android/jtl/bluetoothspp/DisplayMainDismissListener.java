/*
 * Dismiss listener for a DisplayMainActivity dialog that only logs the dismissal. It keeps the
 * activity reference but never uses it.
 */
package com.android.jtl.bluetoothspp;

import android.content.DialogInterface;
import android.util.Log;

class DisplayMainDismissListener implements DialogInterface.OnDismissListener {

    /**
     * Holder class.
     */
    final DisplayMainActivity activity;

    /**
     * Ctor.
     * 
     * @param activity Holder class instance.
     */
    DisplayMainDismissListener(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("DisplayMainActivity", "OnDismissListener");
    }

}
