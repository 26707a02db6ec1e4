/*
 * Runs the message codes that the Bluetooth service and its helpers post: connect attempts,
 * connection-state broadcasts, incoming commands, the warning alarm, the initial command write and
 * a periodic sales track countdown. The service's mode moves from MODE_NORMAL or MODE_HANDLE to
 * MODE_ALARM on 7, and from MODE_ALARM to MODE_HANDLE on 8. Connecting, reading and the header
 * write run on new threads so this handler's thread is not blocked. Code 5 and unknown codes do
 * nothing.
 */
package com.android.jtl.bluetoothspp;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class BtServiceHandler extends Handler {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor.
     * 
     * @param service Holder class instance.
     */
    BtServiceHandler(BtService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("BtService", "handler msg.what = " + msg.what);
        switch (msg.what) {
            case 1: // start connecting
                // closing is cleared before the thread starts, because ConnectRunnable returns
                // early while it is set.
                service.closing = false;
                new Thread(service.connectTask).start();
                break;
            case 2: // connected
                Log.i("BtService", "CONNECT_SUCCED");
                Intent connIntent = new Intent("connect_succed");
                if (Util.isHoneycombMr1OrLater()) {
                    // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, hence the version check.
                    // It lets the broadcast reach stopped apps.
                    connIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                service.sendBroadcast(connIntent);
                // Reading starts only after a successful connect, on its own thread, through
                // readData.
                new Thread(new ServiceStartRunnable(service)).start();
                break;
            case 3:
                // arg1 carries the command value passed to handleCommand.
                service.handleCommand(msg.arg1);
                break;
            case 4: // disconnected
                Intent closeIntent = new Intent("disconnected");
                if (Util.isHoneycombMr1OrLater()) {
                    closeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                service.sendBroadcast(closeIntent);
                break;
            case 6: // connecting
                Intent conningIntent = new Intent("connecting");
                if (Util.isHoneycombMr1OrLater()) {
                    conningIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                service.sendBroadcast(conningIntent);
                break;
            case 7: // warning tone start
                Log.d("BtService", "warningPlayState = " + service.mode);
                // Playing the alarm and showing the dialog happen only on the first 7 of a
                // warning. A repeat while already in MODE_ALARM only re-checks the sensor
                // registration.
                if (service.mode == service.MODE_NORMAL || service.mode == service.MODE_HANDLE) {
                    service.playAlarm();
                    service.showCloseDialog();
                    service.mode = service.MODE_ALARM;
                }
                // shakeListenerRegistered keeps the accelerometer listener registered at most once
                // per warning.
                if (service.sensorManager != null && !service.shakeListenerRegistered) {
                    service.shakeListenerRegistered = true;
                    service.sensorManager.registerListener(service.sensorListener,
                            service.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
                break;

            case 8: // warning tone stop
                Log.d("BtService", "handler WARING_TONE_STOP waringIsPlaying = " + service.mode);
                if (service.mode == service.MODE_ALARM) {
                    service.pauseAlarm();
                    service.mode = service.MODE_HANDLE;
                }
                // The dialog is dismissed and the shake listener removed even when mode was not
                // MODE_ALARM.
                service.dismissDialog();
                if (service.shakeListenerRegistered && service.sensorManager != null) {
                    service.sensorManager.unregisterListener(service.sensorListener);
                    service.shakeListenerRegistered = false;
                }

                break;
            case 9: // connect to the current device
                service.connect();
                service.stopAlarm();
                break;
            case 10:
                service.writeAsync("[0x11][EWSPP][95X7]");
                service.handleAnswered = true;
                break;
            case 11: // write the command header once the previous write is done
                // Polls once a second until case 10 sets handleAnswered, then writes the command
                // header on a worker thread.
                if (service.handleAnswered) {
                    // Passing true makes WriteDataRunnable write getCommandHeader and ignore the
                    // null message.
                    new Thread(new WriteDataRunnable(service, null, true)).start();
                } else {
                    service.handler.sendEmptyMessageDelayed(11, 1000);
                }
                break;
            case 12: // sales track countdown, checked every ten minutes
                // The countdown reschedules itself every ten minutes until SalesTrackCallback
                // stores the completed flag. The upload test uses the value read before the
                // decrement. Starting from the default 7,200,000 ms, tick n reads 7,200,000 −
                // (n−1)·600,000, so tick 12 reads 600,000 and is the first that can upload. Every
                // later tick tries again, since the stored value is clamped at 0, provided the
                // three saved values are non-empty.
                if (!Util.isSalesTrackCompleted(service.getApplicationContext())) {
                    service.handler.removeMessages(12);
                    service.handler.sendEmptyMessageDelayed(12, 10 * 60 * 1000);
                    int remainTime = Util.getSalesTrackDelayTime(service.getApplicationContext());
                    Log.d("BtService", "remainTime = " + remainTime);
                    if (remainTime > 0) {
                        Util.setSalesTrackDelayTime(service.getApplicationContext(), remainTime - (10 * 60 * 1000));
                    }
                    if (remainTime <= 10 * 60 * 1000
                            && !Util.getConnectedDeviceName(service.getApplicationContext()).equals("")
                            && !Util.getConnectedDeviceAddress(service.getApplicationContext()).equals("")
                            && !Util.getCurrentPhoneModel(service.getApplicationContext()).equals("")) {
                        service.uploadDeviceInfo();
                    }
                }
                break;
            case 13: // play a looping sound
                // Loop -1 repeats the sound until it is stopped. arg1 is the loaded sound id, both
                // volumes are 1, priority is 16 and rate is 1. The returned stream id goes to
                // soundStreamId; SoundPool returns 0 when play fails.
                service.soundStreamId = service.soundPool.play(msg.arg1, 1, 1, 16, -1, 1);
                break;

            default:
                break;
        }
    }
}
