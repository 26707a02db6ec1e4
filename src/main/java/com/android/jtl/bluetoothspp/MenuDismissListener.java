package com.android.jtl.bluetoothspp;

import android.util.Log;
import android.view.WindowManager;
import android.widget.PopupWindow;

class MenuDismissListener implements PopupWindow.OnDismissListener {

    /**
     * Holder class.
     */
    final DeviceScanActivity activity;

    /**
     * Ctor. Let this object has an instance DeviceScanActivity.
     * 
     * @param activity Holder class instance.
     */
    MenuDismissListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        Log.d("DeviceScanActivity", "menuWindow onDismiss");
        // Restores full window opacity on dismiss, undoing any dimming applied while the menu was
        // open.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1.0f;
        activity.getWindow().setAttributes(lp);
    }

}
