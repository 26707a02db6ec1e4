/*
 * Dismisses the alert popup when a touch is released above the top of its pop_layout panel, and
 * consumes every touch.
 */
package com.android.jtl.bluetoothspp.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.android.jtl.bluetoothspp.R;

class PopupTouchListener implements View.OnTouchListener{
    
    final AlertPopupWindow popup;
    
    PopupTouchListener(AlertPopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int top = popup.contentView.findViewById(R.id.pop_layout).getTop();
        int y = (int) event.getY();
        // y is relative to the content view and top to pop_layout's parent. With top 300, a
        // release at y 120 dismisses and one at y 450 does not.
        if ((event.getAction() == MotionEvent.ACTION_UP) && (y < top)) {
            popup.dismiss();
        }
        return true;
    }
}
