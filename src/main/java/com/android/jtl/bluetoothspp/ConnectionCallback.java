package com.android.jtl.bluetoothspp;

/**
 * Implementers hold a connected flag, written by setConnected and read by isConnected.
 */
public interface ConnectionCallback {

    public boolean isConnected();
    
    public void setConnected(boolean isConnected);
    
    public void release();
}
