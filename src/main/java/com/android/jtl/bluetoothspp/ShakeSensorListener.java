package com.android.jtl.bluetoothspp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

/**
 * Calls stopAlarm on a shake; the listener is only registered while a warning is active.
 */
class ShakeSensorListener implements SensorEventListener {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor.
     * 
     * @param service Holder class instance.
     */
    ShakeSensorListener(BtService service) {
        this.service = service;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Shake threshold
        Log.d("chen", "speed x=" + x + "  y=" + y + " z=" + z);
        // The threshold is 15 m/s² on any one axis. Gravity alone is about 9.8, so a phone at rest
        // never triggers it.
        if (Math.abs(x) > 15 || Math.abs(y) > 15 || Math.abs(z) > 15) {
            // Ignored while the lock screen restricts input.
            if (!service.keyguardManager.inKeyguardRestrictedInputMode()) {
                Log.d("BtService", "--------------");
                service.stopAlarm();
            }

        }

    }

}
