/*
 * Receives the outcome of the sales track upload. A success stores the completed flag, which ends
 * the ten-minute countdown in BtServiceHandler. A failure leaves the flag unset, so later ticks
 * try again.
 */
package com.android.jtl.bluetoothspp;

import com.android.jtl.bluetoothspp.internet.SalesTrackListener;

class SalesTrackCallback implements SalesTrackListener {

    /**
     * Holder class.
     */
    final BtService service;

    /**
     * Ctor.
     * 
     * @param service Holder class instance.
     */
    SalesTrackCallback(BtService service) {
        this.service = service;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinished(boolean success) {
        if (success) {
            Util.setSalesTrackCompleted(service.getApplicationContext(), true);
        }
    }

}
