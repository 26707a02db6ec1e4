/*
 * Callbacks VersionCheckTask invokes when a version check starts and ends.
 */
package com.android.jtl.bluetoothspp.internet;

public interface VersionCheckListener {
	public void onCheckStart();
	public void onVersionChecked(VersionInfo versionInfo);
}
