/*
 * Keeps MediaRecorderActivity.orientation at the device angle rounded to a right angle;
 * getRecordingRotation later turns that value into the recorder's rotation hint.
 */
package com.android.jtl.bluetoothspp.function;

import android.content.Context;
import android.view.OrientationEventListener;

class MediaOrientationListener extends OrientationEventListener {
    final MediaRecorderActivity activity;

    MediaOrientationListener(MediaRecorderActivity activity, Context context, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    public void onOrientationChanged(int orientation) {
        // -1 is the unknown-orientation value, reported when the device lies flat; returning keeps
        // the last good angle.
        if (orientation == -1) {
            return;
        }
        // The activity holds a camera only between onResume and onPause, so readings outside that
        // window are dropped.
        if (this.activity.camera == null) {
            return;
        }
        int rounded = MediaRecorderActivity.roundOrientation(orientation);
        if (this.activity.orientation != rounded) {
            this.activity.orientation = rounded;
        }
    }
}
