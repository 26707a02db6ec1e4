/*
 * Dismisses the alert popup when its cancel button is clicked, without calling any other callback.
 */
package com.android.jtl.bluetoothspp.dialog;

import android.view.View;

class PopupCancelListener implements View.OnClickListener {
    
    final AlertPopupWindow popup;
    
    PopupCancelListener(AlertPopupWindow popup) {
        this.popup = popup;
    }
    
    @Override
    public void onClick(View v) {
        popup.dismiss();
    }
}
