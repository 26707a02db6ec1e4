/*
 * Logs when the camera fires its shutter during takePicture; the stored activity is never used.
 */
package com.android.jtl.bluetoothspp.function;

import android.hardware.Camera;
import android.util.Log;

final class ShutterLogCallback implements Camera.ShutterCallback {
    final CameraActivity activity;

    ShutterLogCallback(CameraActivity activity) {
        this.activity = activity;
    }

    public void onShutter() {
        Log.d("CameraActivity", "onShutter Callback");
    }
}
