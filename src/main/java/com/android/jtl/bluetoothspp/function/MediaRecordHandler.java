/*
 * Drives the recording timer: message 1 calls updateRecordingTime, which posts message 1 again for
 * the next second while recording, so the loop ends by itself once recording stops; other codes
 * are only logged.
 */
package com.android.jtl.bluetoothspp.function;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MediaRecordHandler extends Handler {

    final MediaRecorderActivity activity;

    MediaRecordHandler(MediaRecorderActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                this.activity.updateRecordingTime();
                break;
            default:
                Log.v("MediaRecorderActivity", "Unhandled message: " + message.what);
                break;
        }
    }
}
