package com.android.jtl.bluetoothspp;

/**
 * The search view's callback: whether Bluetooth is on, a search turned on or off, and a request
 * to turn Bluetooth on.
 */
public interface ConnectionCallback {

    public boolean isBluetoothEnabled();
    
    public void onSearchChanged(boolean searching);
    
    public void enableBluetooth();
}
