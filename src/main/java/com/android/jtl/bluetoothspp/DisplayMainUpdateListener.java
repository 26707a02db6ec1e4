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

    /**
     * The left button starts UpdateService, while the right button only logs.
     */
    @Override
    public void onLeftClick() {
        Log.d("DisplayMainActivity", "click left btn");
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra("titleId", R.string.app_name);
        // activity.versionName goes in as the download URL, and the folder from getDownloadPath as
        // the file name.
        intent.putExtra("downloadUrl", activity.versionName);
        Log.d("DisplayMainActivity", "leftBtnClick test");
        intent.putExtra("fileName", Util.getDownloadPath(activity));
        Log.d("DisplayMainActivity", "leftBtnClick test1");
        activity.startService(intent);
    }

}
