/*
 * Toggles video recording on each received broadcast, stopping when the activity is recording and
 * starting otherwise. MediaRecorderActivity registers it only between onResume and onPause, and
 * any exception from the toggle is logged and printed rather than escaping onReceive.
 */
package com.android.jtl.bluetoothspp.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MediaRecordReceiver extends BroadcastReceiver {
    final MediaRecorderActivity activity;

    MediaRecordReceiver(MediaRecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MediaRecorderActivity", "onReceive action = " + intent.getAction() + "   mMediaRecorderRecording = " + this.activity.recording);
        try {
            if (activity.recording) {
                activity.stopRecording();
            } else {
                activity.startRecording();
            }
        } catch (Exception e) {
            Log.d("MediaRecorderActivity", "onReceive e = " + e.toString());
            e.printStackTrace();
        }
    }
}
