/*
 * Checks three things in Util: device-name matching, the sales-track delay stored for the app, and
 * the download folder path. Each test starts from Robolectric's fresh application, so nothing is
 * saved beforehand.
 */
package com.android.jtl.bluetoothspp;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void knownBoxNamesMatchInAnyCase() {
        assertTrue(Util.isValidDevice("jtl-10"));
        assertTrue(Util.isValidDevice("SMART BOX"));
        assertFalse(Util.isValidDevice("JTL-100"));
        assertFalse(Util.isValidDevice(null));
    }

    @Test
    public void salesTrackCountdownStartsAtTwoHoursAndStopsAtZero() {
        // With nothing saved the delay is 2 * 60 * 60 * 1000 = 7,200,000 ms.
        assertEquals(2 * 60 * 60 * 1000, Util.getSalesTrackDelayTime(app()));
        // A delay of -600,000 ms reads back as 0, never as a negative count.
        Util.setSalesTrackDelayTime(app(), -600000);
        assertEquals(0, Util.getSalesTrackDelayTime(app()));
    }

    @Test
    public void downloadPathNamesTheSavedBoxOrTheFirstKnownName() {
        // Before any name is saved the folder is named Smart Box, and the path ends with a slash.
        assertEquals(Util.storageRootPath + "Smart Box/", Util.getDownloadPath(app()));
        Util.setConnectedDeviceName(app(), "IQ-10");
        assertEquals(Util.storageRootPath + "IQ-10/", Util.getDownloadPath(app()));
    }
}
