/*
 * Builds a confirm popup from the alert_dialog layout. The OK button runs the caller's listener,
 * while the cancel button and touches above the pop_layout panel dismiss the popup through
 * PopupCancelListener and PopupTouchListener. The window fills the width and two fifths of the
 * screen height, takes focus, and uses a fixed color background and an animation style.
 */
package com.android.jtl.bluetoothspp.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.android.jtl.bluetoothspp.R;

public class AlertPopupWindow extends PopupWindow {
    private Button okButton;
    private Button cancelButton;
    View contentView;

    public AlertPopupWindow(Activity activity, View.OnClickListener okListener) {
        super(activity);
        this.contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.alert_dialog, null);
        this.okButton = (Button) this.contentView.findViewById(R.id.scan_alert_dialog_ok_btn);
        this.cancelButton = (Button) this.contentView.findViewById(R.id.scan_alert_dialog_cancel_btn);
        this.cancelButton.setOnClickListener(new PopupCancelListener(this));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display width is only logged; the popup's width comes from MATCH_PARENT below.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Log.d("DialogPopupWindow", "w,h  = " + width + "," + height);
        this.okButton.setOnClickListener(okListener);
        setContentView(this.contentView);
        // The popup spans the full width.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Integer math multiplies before dividing: a 1920-pixel-high display gives 2 * 1920 / 5 =
        // 768 pixels.
        setHeight(2 * height / 5);
        setFocusable(true);
        setAnimationStyle(R.style.dialog_animal_style);
        setBackgroundDrawable(new ColorDrawable(866058491));
        // The touch listener covers the whole content view, so touches outside the visible panel
        // but inside the popup reach it.
        this.contentView.setOnTouchListener(new PopupTouchListener(this));
    }
}
