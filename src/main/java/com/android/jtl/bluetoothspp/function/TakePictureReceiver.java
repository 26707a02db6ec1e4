/*
 * Starts a still capture on each broadcast when a camera is open and no capture or save is in
 * progress. canCapture is cleared and the border shown before takePicture, so repeated broadcasts
 * are ignored until SavePictureTask finishes.
 */
package com.android.jtl.bluetoothspp.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TakePictureReceiver extends BroadcastReceiver {
    final CameraActivity activity;

    TakePictureReceiver(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (activity.camera != null) {
                if (activity.canCapture) {
                    activity.canCapture = false;
                    activity.preview.setBorderVisible(true);
                    activity.camera.takePicture(activity.shutterCallback, null, null, activity.pictureCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
