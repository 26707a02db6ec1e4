/*
 * Handles the dialog's right button by dismissing the dialog first and then calling onRightClick.
 * When no listener is set, the click only closes the dialog.
 */
package com.android.jtl.bluetoothspp.dialog;

import android.view.View;

class RightButtonListener implements View.OnClickListener{
    
    final MessageDialog dialog;
    
    RightButtonListener(MessageDialog dialog){
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (dialog.listener != null) {
            dialog.listener.onRightClick();
        }
    }
}
