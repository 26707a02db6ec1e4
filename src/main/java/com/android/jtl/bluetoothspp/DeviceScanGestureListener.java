/*
 * Watches touch gestures on the device scan screen and reacts only to a fling: a leftward swipe
 * opens the main display screen. Every other gesture callback does nothing or returns false.
 */
package com.android.jtl.bluetoothspp;

import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class DeviceScanGestureListener implements GestureDetector.OnGestureListener{

    final DeviceScanActivity activity;

    DeviceScanGestureListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("tester", "onDown");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Log.d("tester", "onFling " + e1.getX() + "," + e2.getX());

        // e1 is where the fling began and e2 where it ended. A start x of 400 and an end x of 200
        // gives 200, which is over 150, so the screen opens. Rightward swipes give a negative
        // difference and are ignored.
        if (e1.getX() - e2.getX() > 150) {
            Intent intent = new Intent(activity, DisplayMainActivity.class);
            activity.startActivity(intent);
        }
        return false;
    }

}
