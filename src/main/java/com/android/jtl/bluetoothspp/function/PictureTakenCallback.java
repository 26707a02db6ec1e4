/*
 * Hands the captured picture bytes to a SavePictureTask for background saving, then restarts the
 * preview, which the camera stops after taking a picture.
 */
package com.android.jtl.bluetoothspp.function;

import android.hardware.Camera;

class PictureTakenCallback implements Camera.PictureCallback {

    final CameraActivity activity;

    PictureTakenCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            new SavePictureTask(this.activity, data).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }
}
