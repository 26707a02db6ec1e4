/*
 * Reacts to system Bluetooth broadcasts on behalf of the owning BtService: bond changes, link
 * (ACL) connects and disconnects, and adapter state changes. It reads and writes the service's
 * shared fields aclConnected, curBluetoothDevice and handleAnswered, and the static
 * BtService.connState. It drives the service either directly (connect, stopAlarm, closeStreams,
 * scheduleAlarm) or by posting messages 4 and 9 to the service's handler. Only devices whose name
 * passes Util.isValidDevice start a connect or a teardown. A connState of 2 (set when a connect
 * begins) or 3 (set on success) blocks any new attempt.
 */
package com.android.jtl.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BtBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holder class.
     */
    final BtService service;

    BtBroadcastReceiver(BtService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

            Log.d("BtService", "btBroadcastReceiver  bond state changed");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            Log.d("BtService", "BOND_STATE_CHANGED device.name = " + device.getName() + ",state = " + state);
            // Only BOND_BONDED acts. Every other state falls through, including the -1 default
            // used when the extra is missing.
            switch (state) {
                case BluetoothDevice.BOND_BONDED:
                    // An ACL connect sets aclConnected and an ACL disconnect clears it. A newly
                    // bonded device therefore connects only while its link is up.
                    if (service.aclConnected && BtService.connState != 3 && BtService.connState != 2) {
                        boolean ifValidDevice = Util.isValidDevice(device.getName());
                        if (ifValidDevice) {
                            service.connect();
                            service.stopAlarm();
                        }
                    }

                    break;

                default:
                    break;
            }

        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d("BtService", "BluetoothDevice.ACTION_ACL_CONNECTED device.name =" + device.getName()
                    + ",connState = " + BtService.connState + " ifBonded = " + device.getBondState());
            service.aclConnected = true;
            if (service.curBluetoothDevice != null) {
                Log.d("BtService", "curBluetoothDevice.deviceName = " + service.curBluetoothDevice.getName());
            }
            boolean ifValidDevice = Util.isValidDevice(device.getName());
            // A different known device came up while a link is live or being set up. The old
            // streams are dropped, the current device is cleared and message 4 sends the
            // disconnected broadcast. removeMessages runs first so only one 4 stays queued.
            if (ifValidDevice && !device.equals(service.curBluetoothDevice)
                    && (BtService.connState == 3 || BtService.connState == 2)) {

                service.closeStreams();
                service.curBluetoothDevice = null;

                service.handler.removeMessages(4);
                service.handler.sendEmptyMessage(4);

            }
            // The device becomes current only when no link is live or pending and it is already
            // bonded. An unbonded device is left to the BOND_BONDED branch above, which connects
            // once bonding finishes.
            if (BtService.connState != 3 && BtService.connState != 2 && Util.isValidDevice(device.getName())) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // Message 9 calls connect and stopAlarm on the handler one second later, using
                    // the device stored here.
                    service.curBluetoothDevice = device;
                    // try to connect
                    service.handler.sendEmptyMessageDelayed(9, 1000);
                }

            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.d("BtService", "ACTION_ACL_DISCONNECTED  ,device.name = " + device.getName() + ",connState = "
                    + BtService.connState + ",handle_succ = " + service.handleAnswered);
            // aclConnected is cleared on any device's disconnect, not only the current device's.
            service.aclConnected = false;
            if (service.curBluetoothDevice != null) {
                Log.d("BtService", "curBluetoothDevice.deviceName = " + service.curBluetoothDevice.getName());
            }
            boolean ifValidDevice = Util.isValidDevice(device.getName());
            // Only the loss of the current device while connecting or connected tears down the
            // link. Another device's disconnect changes nothing beyond aclConnected.
            if (ifValidDevice && device.equals(service.curBluetoothDevice)
                    && (BtService.connState == 3 || BtService.connState == 2)) {

                service.closeStreams();
                service.curBluetoothDevice = null;

                // handleAnswered is set by handler case 10, and in that case an alarm follows the
                // disconnect.
                if (service.handleAnswered) {
                    service.scheduleAlarm();
                }
                service.handler.removeMessages(4);
                service.handler.sendEmptyMessage(4);
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            Log.d("BtService", "BluetoothAdapter.ACTION_STATE_CHANGED");
        }
    }

}
