/*
 * Receives a version check result for the main display screen. A positive result stores the update
 * URL, then shows the update dialog when the server version is newer, or a toast saying there is
 * none.
 */
package com.android.jtl.bluetoothspp;

import android.util.Log;
import android.widget.Toast;

import com.android.jtl.bluetoothspp.internet.VersionCheckListener;
import com.android.jtl.bluetoothspp.internet.VersionInfo;

class DisplayMainVersionCallback implements VersionCheckListener {

    final DisplayMainActivity activity;

    DisplayMainVersionCallback(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckStart() {
        Log.d("DisplayMainActivity", "checkVersion start");
    }

    @Override
    public void onVersionChecked(VersionInfo info) {
        Log.d("DisplayMainActivity", "checkVersion finish");
        // A null result or a false Status does nothing, not even a toast.
        if (info != null && info.Status) {
            Log.d("DisplayMainActivity", "states = " + info.Status);
            Log.d("DisplayMainActivity", "ServerVersionUrl = " + info.ServerVersionUrl);
            Log.d("DisplayMainActivity", "ServerVersion = " + info.ServerVersion);
            activity.updateUrl = info.ServerVersionUrl;
            // ServerVersion is parsed as an integer, so "12" against a version code of 11 shows
            // the dialog, while 11 shows the toast. A non-numeric string throws
            // NumberFormatException.
            if (Integer.valueOf(info.ServerVersion) > activity.getVersionCode()) {
                activity.showUpdateDialog();
            } else {
                Toast.makeText(activity, R.string.update_version_dialog_no_new_version_toast,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
