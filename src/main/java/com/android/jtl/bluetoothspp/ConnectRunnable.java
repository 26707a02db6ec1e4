/*
 * Connects the service's current device over an RFCOMM socket on a worker thread, making at most
 * two attempts. At the start it sets BtService.connState to 2 and posts 6. On success it sets
 * connState to 3, posts 2 and saves the device's address and name and the phone model to
 * preferences. After two failures it sets 4 and posts 4. BtService.running records success for the
 * check after the loop. curBluetoothDevice must be set before run, because its name is read
 * without a null check.
 */
package com.android.jtl.bluetoothspp;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

class ConnectRunnable implements Runnable {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor.
     * 
     * @param service Holder class instance.
     */
    ConnectRunnable(BtService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Android documents that an active discovery slows connection setup, so any scan is
        // cancelled first.
        if (service.bluetoothAdapter.isDiscovering()) {
            service.bluetoothAdapter.cancelDiscovery();
        }
        BtService.connState = 2;
        Log.d("BtService", "conning--- isStopThread = " + service.closing + ",curBluetoothDevice = "
                + service.curBluetoothDevice.getName());
        service.handler.sendEmptyMessage(6);

        BtService.running = false;
        // Each pass builds a fresh socket and then connects. The break on success skips the second
        // pass.
        for (int i = 0; i < 2; i++) {
            Log.d("BtService", "connectRunnable connect times  =" + i + ",connState=" + BtService.connState
                    + ",curBluetoothDevice name = " + service.curBluetoothDevice.getName());

            try {
                // A set closing flag ends the run without changing connState from 2 or posting 4.
                if (service.closing) {
                    return;
                }
                /*
                 * Create the RFCOMM socket through reflection.
                 */
                Method m;
                // getMethod finds the public createRfcommSocketToServiceRecord(UUID), and invoke
                // calls it with sppUuid.
                m = service.curBluetoothDevice.getClass().getMethod("createRfcommSocketToServiceRecord",
                        new Class[] { UUID.class });
                service.btSocket = (BluetoothSocket) m.invoke(service.curBluetoothDevice, BtService.sppUuid);

            } catch (Exception e) {
                Log.d("BtService", "createRfcommSocketToServiceRecord failed e=" + e.toString());
                e.printStackTrace();

                try {
                    if (service.btSocket != null) {
                        service.btSocket.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            try {
                Log.d("BtService", "connectRunnable begain to connect");

                Log.d("BtService", "btSocket remote device name  = " + service.btSocket.getRemoteDevice().getName());
                service.btSocket.connect();
                service.lastMessage = "link open.";
                Log.d("BtService", "connectRunnable finish connect");
                BtService.running = true;
                BtService.connState = 3;

                service.handler.sendEmptyMessage(2);
                Util.setConnectedDeviceAddress(service.getApplicationContext(), service.curBluetoothDevice.getAddress());
                Util.setConnectedDeviceName(service.getApplicationContext(), service.curBluetoothDevice.getName());
                Util.setCurrentPhoneModel(service.getApplicationContext(), service.getDeviceModel(service.getApplicationContext()));
                break;

            } catch (Exception e) {
                Log.d("BtService", "connectRunnable exception e = " + e.toString());
                // Unable to connect, close the socket
                try {
                    service.btSocket.close();
                } catch (Exception closeException) {
                    Log.d("BtService", "ON RESUME: Unable to close socket during connection failure", closeException);
                }
                // The two-second pause also runs after the last failed pass, which delays the
                // failure message by that long.
                if (BtService.connState != 3) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                continue;
            }
        }
        if (!BtService.running) {
            Log.d("BtService", "link CONN_FAIL.");
            BtService.connState = 4;
            service.handler.sendEmptyMessage(4);
        } else {
            Log.d("BtService", "link COMPLETE.");
        }

    }

}
