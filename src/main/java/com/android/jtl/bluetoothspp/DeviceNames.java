/*
 * Holds the four Bluetooth names that Util.isValidDevice accepts, compared case-insensitively.
 */
package com.android.jtl.bluetoothspp;

public class DeviceNames {
    public static final String[] deviceNames = new String[] { "Smart Box", "JTL-9", "JTL-10", "IQ-10" };
}
