/*
 * Callbacks for a message dialog's right and left buttons; the button listeners call them after
 * dismissing the dialog.
 */
package com.android.jtl.bluetoothspp.dialog;

public interface DialogActionListener {
    public void onRightClick();
    public void onLeftClick();
}
