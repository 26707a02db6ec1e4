/*
 * Writes to the service's link on a worker thread. It writes the command header when firstConnect
 * is true, otherwise the given message, and nothing when that message is null.
 */
package com.android.jtl.bluetoothspp;

import android.util.Log;

class WriteDataRunnable implements Runnable {

    /**
     * Holder class.
     */
    final BtService service;
    
    /**
     * Ignored when firstConnect is true.
     */
    private String message = null;
    private boolean firstConnect = false;

    public WriteDataRunnable(BtService service, String message, boolean firstConnect) {
        this.service = service;
        this.message = message;
        this.firstConnect = firstConnect;
    }

    @Override
    public void run() {
        Log.d("BtService", "WriteDataRunnable isFirstConn = " + firstConnect);
        if (firstConnect) {
            service.writeData(service.getCommandHeader());
        } else {
            if (message != null) {
                service.writeData(message);
            }
        }
    }

}
