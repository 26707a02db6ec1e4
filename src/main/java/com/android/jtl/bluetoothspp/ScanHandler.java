/*
 * Updates DeviceScanActivity's UI for two codes posted by ScanReceiver and ScanCallback. Code 1
 * redraws the connection state from the bound service, and code 2 stops the search animation and
 * shows the popup.
 */
package com.android.jtl.bluetoothspp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ScanHandler extends Handler {

    /**
     * Holder class.
     */
    final DeviceScanActivity activity;

    /**
     * Ctor. Let this object has an instance DeviceScanActivity.
     * 
     * @param activity Holder class instance.
     */
    ScanHandler(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.d("DeviceScanActivity", "handleMessage msg.what = " + msg.what);
        switch (msg.what) {
            case 1: // refresh the connection state
                // 3 is the connected value that ConnectRunnable sets. A missing service binding
                // counts as disconnected, so the search UI is shown.
                if (activity.btService != null && activity.btService.getConnState() == 3) {
                    Log.d("DeviceScanActivity", "handler conned");
                    activity.connStateText.setText(R.string.control_con_state_connected);
                    activity.connStateImage.setImageResource(R.drawable.control_con_state_connected);

                    if (activity.popup != null && activity.popup.isShowing()) {
                        activity.popup.dismiss();
                    }
                    activity.hideSearchUi();
                } else {
                    Log.d("DeviceScanActivity", "handler disconned");
                    activity.connStateText.setText(R.string.control_disconned_state_txt);
                    activity.connStateImage.setImageResource(R.drawable.control_con_state_disconnected);
                    activity.showSearchUi();
                }
                break;
            // Callers remove any pending 2 before posting a delayed one. Repeated triggers within
            // a second therefore produce one popup.
            case 2: // stop searching and show the popup
                activity.searchView.setSearching(false);
                activity.showPopup();
                break;
            default:
                break;
        }
    }

}
