/*
 * Tests DeviceScanActivity, the screen the manifest launches. It checks that the screen starts and
 * binds BtService, and that tapping the search view links a bonded box or starts discovery. It
 * also covers Bluetooth switched off or missing, the help hints, the fling that leads to the
 * control screen, and the back dialog. launch() creates the service before the activity, so the
 * activity's bind finds the registered binder, and waits until the bind has set btService.
 * tearDown destroys the service after each test.
 */
package com.android.jtl.bluetoothspp;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static com.android.jtl.bluetoothspp.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private ServiceController<BtService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private DeviceScanActivity launch() throws Exception {
        service = AppHost.createService();
        ActivityController<Activity> controller = AppHost.launch();
        DeviceScanActivity activity = (DeviceScanActivity) controller.get();
        waitFor("BtService to be bound", () -> activity.btService != null);
        return activity;
    }

    /**
     * Sends a DOWN and an UP at the view's centre, 50 ms apart, so the view's own touch handling
     * sees a tap rather than a long press or a move.
     */
    private static void tapCentre(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsOnTheScanScreenWithTheServiceBound() throws Exception {
        DeviceScanActivity activity = launch();
        // The screen starts BtService as well as binding it, and that start intent is the first
        // one in the queue.
        assertEquals(BtService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(service.get(), activity.btService);
        assertEquals("Disconnected",
                ((TextView) activity.findViewById(R.id.scan_activity_conn_state_text)).getText().toString());
        assertEquals(R.drawable.control_con_state_disconnected,
                imageOf(activity.findViewById(R.id.scan_activity_conn_state_img)));
        TextView hint = activity.findViewById(R.id.search_click_to_search);
        assertTrue(hint.isShown());
        assertEquals("Click to search", hint.getText().toString());
        assertTrue(activity.findViewById(R.id.scan_help_one).isShown());
        assertFalse(activity.findViewById(R.id.scan_help_two).isShown());
    }

    @Test
    public void searchLinksTheBondedBoxAndOffersItsSettings() throws Exception {
        DeviceScanActivity activity = launch();
        // The box is bonded after launch but before the tap, so it is the search that finds it.
        AppHost.bondBox("JTL-9", AppHost.BOX_ADDRESS);
        tapCentre(activity.searchView);
        assertTrue(activity.searchView.isSearching());
        assertTrue("help two replaces help one", activity.helpTwo.isShown() && !activity.helpOne.isShown());
        // The link comes up on its own thread, with the main clock held before the popup's second.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 500 passes of 10 ms (five seconds of real time) for state 3 without moving
        // the main clock. The one-second idle after it then lets the popup show.
        for (int i = 0; i < 500 && activity.btService.getConnState() != 3; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHost.broadcastSent("connect_succed"));
        assertTrue(activity.popup.isShowing());

        activity.popup.getContentView().findViewById(R.id.scan_alert_dialog_ok_btn).performClick();
        // The popup's OK button opens the system Bluetooth settings screen and closes the popup.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.popup.isShowing());
    }

    @Test
    public void withoutABondedBoxDiscoveryFindsOne() throws Exception {
        // Bluetooth is on with no bonded box, so the tap starts discovery instead of a link.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        DeviceScanActivity activity = launch();
        tapCentre(activity.searchView);
        assertTrue(adapter.isDiscovering());

        // A found device named "Phone" brings no popup within two seconds; the later one named
        // "smart box" does.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("66:55:44:33:22:11");
        shadowOf(phone).setName("Phone");
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("another device brings no popup", activity.popup);

        BluetoothDevice box = ShadowBluetoothDevice.newInstance(AppHost.BOX_ADDRESS);
        shadowOf(box).setName("smart box");
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.popup.isShowing());
        // Cancel closes the popup without starting any screen.
        activity.popup.getContentView().findViewById(R.id.scan_alert_dialog_cancel_btn).performClick();
        assertFalse(activity.popup.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndACancelClosesTheScreen() throws Exception {
        // With Bluetooth off, the tap asks to enable it with request code 1 and the search does
        // not start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceScanActivity activity = launch();
        tapCentre(activity.searchView);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertFalse(activity.searchView.isSearching());

        // An OK result keeps the screen open, and a cancelled one closes it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothTheScreenCloses() throws Exception {
        // The adapter reports no Bluetooth support, so a tap shows the toast and finishes the
        // screen.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DeviceScanActivity activity = launch();
        tapCentre(activity.searchView);
        assertEquals("Bluetooth is not supported on this phone", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpHintsLeadToTheControlScreen() throws Exception {
        DeviceScanActivity activity = launch();
        // Clicking the first hint hides it and shows the second; clicking the second hides it and
        // opens the control screen.
        activity.helpOne.performClick();
        assertFalse(activity.helpOne.isShown());
        assertTrue(activity.helpTwo.isShown());
        activity.helpTwo.performClick();
        assertFalse(activity.helpTwo.isShown());
        assertEquals(DisplayMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRightToLeftFlingOpensTheControlScreen() throws Exception {
        DeviceScanActivity activity = launch();
        long now = SystemClock.uptimeMillis();
        View view = activity.searchView;
        // The finger moves from x 300 to x 100 in 40 ms at a fixed y. That is 200 px in 40 ms, or
        // 5000 px per second right to left, and the test expects it to open the control screen.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(DisplayMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        DeviceScanActivity activity = launch();
        // Back shows the Exit dialog instead of leaving. Its right button closes the dialog and
        // keeps the screen; its left button finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Exit", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialog_right_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
