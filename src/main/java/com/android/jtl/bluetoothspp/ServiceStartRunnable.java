package com.android.jtl.bluetoothspp;

class ServiceStartRunnable implements Runnable {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor.
     * 
     * @param service Holder class instance.
     */
    ServiceStartRunnable(BtService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Reads on this worker thread, keeping the handler thread free.
        service.readData();
    }

}
