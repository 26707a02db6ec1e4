/*
 * Stores the device angle, rounded by CameraActivity.roundToRightAngle, in
 * CameraActivity.displayRotation while that activity has a camera open.
 */
package com.android.jtl.bluetoothspp.function;

import android.content.Context;
import android.view.OrientationEventListener;

class CameraOrientationListener extends OrientationEventListener {

    final CameraActivity activity;

    CameraOrientationListener(CameraActivity activity, Context context, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    public void onOrientationChanged(int orientation) {
        // -1 is the unknown-orientation value, reported when the device lies flat, so the previous
        // rotation is kept instead of being overwritten.
        if ((orientation != -1) && (this.activity.camera != null)) {
            int rounded = CameraActivity.roundToRightAngle(orientation);
            if (this.activity.displayRotation != rounded) {
                this.activity.displayRotation = rounded;
            }
        }
    }
}
