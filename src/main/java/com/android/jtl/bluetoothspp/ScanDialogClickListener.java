/*
 * Handles the two buttons of the scan popup on DeviceScanActivity, telling them apart by view id.
 * OK opens the system Bluetooth settings screen and then closes the popup; cancel only closes it.
 */
package com.android.jtl.bluetoothspp;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

class ScanDialogClickListener implements View.OnClickListener {

    /**
     * Holder class.
     */
    final DeviceScanActivity activity;

    /**
     * Ctor. Let this object has an instance DeviceScanActivity.
     * 
     * @param activity Holder class instance.
     */
    ScanDialogClickListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_alert_dialog_ok_btn:
                Log.d("DeviceScanActivity", "pick  click");
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

                // Both paths check that popup is non-null and still showing. A click after the
                // popup was already dismissed, or before it was created, does nothing further.
                if (activity.popup != null && activity.popup.isShowing()) {
                    activity.popup.dismiss();
                }
                break;

            case R.id.scan_alert_dialog_cancel_btn:
                Log.d("DeviceScanActivity", "cancel click");
                if (activity.popup != null && activity.popup.isShowing()) {
                    activity.popup.dismiss();
                }
                break;
            default:
                break;
        }
    }

}
