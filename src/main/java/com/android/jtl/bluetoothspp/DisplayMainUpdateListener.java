/*
 * Handles the two buttons of the update dialog on DisplayMainActivity. The right button only logs.
 * The left button starts UpdateService to download from the activity's updateUrl.
 */
package com.android.jtl.bluetoothspp;

import android.content.Intent;
import android.util.Log;

import com.android.jtl.bluetoothspp.dialog.DialogActionListener;
import com.android.jtl.bluetoothspp.internet.UpdateService;

class DisplayMainUpdateListener implements DialogActionListener {

    /**
     * Holder class.
     */
    final DisplayMainActivity activity;

    /**
     * Ctor.
     * 
     * @param activity Holder class instance.
     */
    DisplayMainUpdateListener(DisplayMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRightClick() {
        Log.d("DisplayMainActivity", "click right btn");
    }

    @Override
    public void onLeftClick() {
        Log.d("DisplayMainActivity", "click left btn");
        // The service gets the app name resource id as its title, the URL, and a target path under
        // external storage. That path is named after the last connected device, or after the first
        // known name when none is stored.
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra("titleId", R.string.app_name);
        intent.putExtra("downloadUrl", activity.updateUrl);
        Log.d("DisplayMainActivity", "leftBtnClick test");
        // The folder from getDownloadPath goes in as the file name.
        intent.putExtra("fileName", Util.getDownloadPath(activity));
        Log.d("DisplayMainActivity", "leftBtnClick test1");
        activity.startService(intent);
    }

}
