/*
 * Exercises BtService end to end through AppHost. It links to a bonded box and follows ACL and
 * bond-state broadcasts. It turns frames from the box into actions: starting the camera or
 * recorder screen, broadcasting to a screen already on top, or sounding an alarm. It answers the
 * box's commands with header frames, and posts a sales record to the stub server once enough
 * simulated time has passed. Most tests start from connectBox and then talk to the service through
 * boxSends and boxReceives. tearDown destroys the service and restores the server URL, so nothing
 * carries into the next test. The tests read connection state 3 while linked and -1 after a
 * disconnect.
 */
package com.android.jtl.bluetoothspp;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static com.android.jtl.bluetoothspp.AppHost.boxReceives;
import static com.android.jtl.bluetoothspp.AppHost.boxSends;
import static com.android.jtl.bluetoothspp.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.android.jtl.bluetoothspp.dialog.MessageDialog;
import com.android.jtl.bluetoothspp.function.CameraActivity;
import com.android.jtl.bluetoothspp.function.MediaRecorderActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {
    /**
     * Frames are three bracketed fields, 19 characters in all, and the last field carries the
     * code. In these tests SINGLE opens or drives the chosen function, and DOUBLE toggles the
     * alarm.
     */
    private static final String SINGLE = "[0x11][EWSPP][0002]";
    private static final String DOUBLE = "[0x11][EWSPP][0004]";

    private ServiceController<BtService> service;
    private StubServer stub;

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service lets it stop its link and receivers before the next test
            // starts.
            service.destroy();
        }
        if (stub != null) {
            AppHost.stopStub(stub);
        }
    }

    /**
     * Advances the main looper's clock by the whole duration at once, without real waiting. Unlike
     * waitFor, it gives other threads no time to run.
     */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void sendAcl(String action, BluetoothDevice device) {
        // Carries the device in EXTRA_DEVICE, as the system's ACL broadcasts do.
        app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private Intent startedActivity() {
        // Removes the intent it returns, so a second call sees only activities started after the
        // first.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void linksToTheBondedBoxAndShowsItsState() throws Exception {
        BluetoothDevice box = AppHost.bondBox("JTL-9", AppHost.BOX_ADDRESS);
        service = AppHost.createService();
        ActivityController<Activity> scan = AppHost.launch();
        TextView state = scan.get().findViewById(R.id.scan_activity_conn_state_text);
        // The scan screen shows the state the service reports. waitFor pumps until the service's
        // link thread has finished connecting.
        waitFor("the connected state", () -> state.getText().toString().equals("Connected"));

        assertTrue(AppHost.broadcastSent("connecting"));
        assertEquals("JTL-9", Util.getConnectedDeviceName(app()));
        assertEquals(AppHost.BOX_ADDRESS, Util.getConnectedDeviceAddress(app()));
        assertEquals(Build.MODEL, Util.getCurrentPhoneModel(app()));

        // A disconnect for the linked box must bring the state to -1 and clear curBluetoothDevice.
        sendAcl(BluetoothDevice.ACTION_ACL_DISCONNECTED, box);
        waitFor("the disconnected state", () -> state.getText().toString().equals("Disconnected"));
        assertEquals(-1, service.get().getConnState());
        assertNull(service.get().curBluetoothDevice);
    }

    @Test
    public void linkEventsOfOtherDevicesAndNewBoxes() throws Exception {
        service = AppHost.connectBox();
        BtService s = service.get();
        // bondBox also makes the next socket lead to the headset, but the service keeps its
        // existing link. Events for a device that is not a box leave the state at 3 after two
        // simulated seconds.
        BluetoothDevice headset = AppHost.bondBox("Headset", "66:55:44:33:22:11");
        sendAcl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        idle(Duration.ofSeconds(2));
        assertEquals(3, s.getConnState());

        // Another box linking takes over: the link drops and comes up again with the new box.
        BluetoothDevice other = AppHost.bondBox("IQ-10", "66:55:44:33:22:22");
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, other);
        // Duration.ZERO runs only tasks already due. The drop and the switch of curBluetoothDevice
        // therefore happen straight after the broadcast, before the relink.
        idle(Duration.ZERO);
        assertTrue(AppHost.broadcastSent("disconnected"));
        assertEquals(other, s.curBluetoothDevice);
        // The relink comes a second later; waitFor lets that second pass in real time too.
        waitFor("the new link", () -> s.getConnState() == 3);
        waitFor("the saved name", () -> Util.getConnectedDeviceName(app()).equals("IQ-10"));
    }

    @Test
    public void anUnbondedBoxLinksOnceItIsBonded() throws Exception {
        service = AppHost.createService();
        BluetoothDevice unbonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(unbonded).setName("JTL-10");
        // An ACL connect from a device outside the bonded set must not start connecting, even
        // after two simulated seconds.
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, unbonded);
        idle(Duration.ofSeconds(2));
        assertFalse(AppHost.broadcastSent("connecting"));

        BluetoothDevice box = AppHost.bondBox("JTL-10", "00:11:22:33:44:66");
        // Bonding the box and then announcing BOND_BONDED is what starts the link.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, box)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        waitFor("the link", () -> AppHost.broadcastSent("connect_succed"));
        assertEquals(box, service.get().curBluetoothDevice);
    }

    @Test
    public void singleClickOpensTheChosenFunctionOrTellsItWhenOnTop() throws Exception {
        service = AppHost.connectBox();
        BtService s = service.get();
        // The task list is empty, as on a phone where the app has no task of its own.
        boxSends(s, SINGLE);
        waitFor("the camera screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent camera = startedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // With no task on top, the service starts the screen from outside an activity, and the
        // test expects FLAG_ACTIVITY_NEW_TASK on that intent.
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once the camera screen is on top, the same frame goes out as a broadcast instead and no
        // activity may start. The earlier camera intent was already taken off the queue, so any
        // intent found now is new.
        AppHost.topActivity(CameraActivity.class);
        boxSends(s, SINGLE);
        waitFor("the shot broadcast", () -> AppHost.broadcastSent("com.jtl.smartbox.shot"));
        assertNull(startedActivity());
    }

    @Test
    public void singleClickDrivesTheRecorderWhenChosen() throws Exception {
        // A functionTypeKey of 1, saved before the service connects, selects the recorder instead
        // of the camera.
        app().getSharedPreferences(DisplayMainActivity.prefsName, 0).edit()
                .putInt(DisplayMainActivity.functionTypeKey, 1).commit();
        service = AppHost.connectBox();
        BtService s = service.get();
        // The scan screen on top is not the recorder, so the single frame opens the recorder
        // screen.
        AppHost.topActivity(DeviceScanActivity.class);
        boxSends(s, SINGLE);
        waitFor("the recorder screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(MediaRecorderActivity.class.getName(), startedActivity().getComponent().getClassName());

        AppHost.topActivity(MediaRecorderActivity.class);
        boxSends(s, SINGLE);
        waitFor("the record broadcast", () -> AppHost.broadcastSent("com.jtl.smartbox.mediaRecord"));
    }

    @Test
    public void doubleClickSoundsTheAlarmUntilTheNextOne() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The service listens to the accelerometer during an alarm, so one must exist for its
        // listener to be registered.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service = AppHost.connectBox();
        BtService s = service.get();
        boxSends(s, DOUBLE);
        waitFor("the alarm", () -> s.mode == s.MODE_ALARM);
        // Reports the alarm sound as loaded, after which the service plays it. A loop of -1 is
        // SoundPool's value for playing forever.
        shadowOf(s.soundPool).notifyResourceLoaded(R.raw.alarm, true);
        idle(Duration.ZERO);
        assertEquals(-1, shadowOf(s.soundPool).getResourcePlaybacks(R.raw.alarm).get(0).loop);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
        assertEquals("Alarm", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(shadowOf(sensors).hasListener(s.sensorListener));

        // The second DOUBLE frame ends the alarm: the mode returns to MODE_HANDLE, the dialog
        // closes and the accelerometer listener is removed.
        boxSends(s, DOUBLE);
        waitFor("the alarm to stop", () -> s.mode == s.MODE_HANDLE);
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(sensors).hasListener(s.sensorListener));
    }

    @Test
    public void theAlarmStopsByTheDialogButtonOrAShake() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        service = AppHost.connectBox();
        BtService s = service.get();
        boxSends(s, DOUBLE);
        waitFor("the alarm", () -> s.mode == s.MODE_ALARM);
        // The dialog's left button is one way to end the alarm; the shake below is the other.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        waitFor("the alarm to stop", () -> s.mode == s.MODE_HANDLE);

        boxSends(s, DOUBLE);
        waitFor("the alarm again", () -> s.mode == s.MODE_ALARM);
        // A reading of (0, 9.8, 14) must not stop the alarm, while (0, 9.8, 16) must. The
        // service's shake check therefore falls between these two readings.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 9.8f, 14f}).build());
        idle(Duration.ofSeconds(1));
        assertEquals("a phone at rest does not stop it", s.MODE_ALARM, s.mode);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 9.8f, 16f}).build());
        waitFor("the shake to stop it", () -> s.mode == s.MODE_HANDLE);
    }

    @Test
    public void handleCommandIsAnsweredThenTheHeaderFollows() throws Exception {
        service = AppHost.connectBox();
        BtService s = service.get();
        // The test expects this fixed 19-byte reply to the "000C" command.
        boxSends(s, "[0x11][EWSPP][000C]");
        assertEquals("[0x11][EWSPP][95X7]", boxReceives(s, 19));
        // A last field of 17 characters (ten digits and seven letters) is answered with the
        // header. No-trouble is off by default, so the header is "0006".
        boxSends(s, "[0x11][EWSPP][0123456789ABCDEFG]");
        assertEquals("[0x11][EWSPP][0006]", boxReceives(s, 19));
    }

    @Test
    public void theHeaderFollowsTheNoTroubleSetting() throws Exception {
        // With noTroubleKey at 1, the header becomes "0007" instead of "0006".
        app().getSharedPreferences(DisplayMainActivity.prefsName, 0).edit()
                .putInt(DisplayMainActivity.noTroubleKey, 1).commit();
        service = AppHost.connectBox();
        BtService s = service.get();
        // A field that comes before the 17 characters waits for the handle command.
        boxSends(s, "[0x11][EWSPP][0123456789ABCDEFG]");
        // Two seconds pass with nothing sent back; otherwise boxReceives below would read that
        // frame first and fail.
        idle(Duration.ofSeconds(2));
        boxSends(s, "[0x11][EWSPP][000C]");
        assertEquals("[0x11][EWSPP][95X7]", boxReceives(s, 19));
        assertEquals("[0x11][EWSPP][0007]", boxReceives(s, 19));
    }

    @Test
    public void onlyTheLastBracketedFieldCounts() throws Exception {
        service = AppHost.connectBox();
        BtService s = service.get();
        AppHost.topActivity(DeviceScanActivity.class);
        // A frame split across two reads keeps the link.
        boxSends(s, "[0x11][EWSPP][00");
        boxSends(s, "02]");
        // Neither half of the frame ends the link on its own, so the state stays 3.
        assertEquals(3, s.getConnState());
        // When a frame has two code fields, only the last one counts. Here it is "0005", which
        // starts no activity within a second.
        boxSends(s, "[0x11][EWSPP][0002][0005]");
        idle(Duration.ofSeconds(1));
        assertNull(startedActivity());
        // The last field is "0002", so the frame is handled as a single click and the leading
        // "0004" does not start the alarm.
        boxSends(s, "[0x11][EWSPP][0004][0002]");
        waitFor("the single click", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(s.MODE_NORMAL, s.mode);
    }

    @Test
    public void uploadsTheSalesTrackOnceAfterTwoHours() throws Exception {
        stub = AppHost.useStub();
        // No box is linked here; the upload takes the name and address saved in preferences.
        Util.setConnectedDeviceName(app(), "JTL-9");
        Util.setConnectedDeviceAddress(app(), AppHost.BOX_ADDRESS);
        service = AppHost.createService();
        // Eleven ten-minute ticks make 110 simulated minutes. By then the stored delay reads
        // 600000 ms (ten minutes) and nothing has been posted.
        for (int tick = 1; tick <= 11; tick++) {
            idle(Duration.ofMinutes(10));
        }
        assertEquals(600000, Util.getSalesTrackDelayTime(app()));
        assertTrue(stub.salesRecords().isEmpty());

        // The twelfth tick reaches 120 minutes and the upload runs. The upload itself goes over
        // the network, so waitFor gives it real time until the completed flag is set.
        idle(Duration.ofMinutes(10));
        waitFor("the upload", () -> Util.isSalesTrackCompleted(app()));
        JsonObject record = stub.salesRecords().get(0);
        assertEquals("JTL-9", record.get("DeviceModel").getAsString());
        assertEquals(AppHost.BOX_ADDRESS, record.get("MacAddress").getAsString());
        assertEquals(Build.MODEL, record.get("ModileType").getAsString());
        assertEquals("shenzhen", record.get("Position").getAsString());
        assertEquals(0, Util.getSalesTrackDelayTime(app()));

        // Ten minutes later no message 12 is queued on the service's handler and the stub still
        // holds one record, so the upload does not repeat.
        idle(Duration.ofMinutes(10));
        assertFalse(service.get().handler.hasMessages(12));
        assertEquals(1, stub.salesRecords().size());
    }
}
