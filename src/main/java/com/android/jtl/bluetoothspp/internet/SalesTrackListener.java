/*
 * Callback pair that SalesTrackTask invokes around uploading one sales record.
 */
package com.android.jtl.bluetoothspp.internet;

public interface SalesTrackListener {
	public void onStart();
	public void onFinished(boolean isSuccess);
}
