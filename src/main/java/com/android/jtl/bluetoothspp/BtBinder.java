package com.android.jtl.bluetoothspp;

import android.os.Binder;

/**
 * Local binder. Clients in the same process reach the BtService instance through getService.
 */
public class BtBinder extends Binder {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor. Let this object has an instance BtService.
     * 
     * @param service Holder class instance.
     */
    public BtBinder(BtService service) {
        this.service = service;
    }

    public BtService getService() {
        return service;
    }
}
