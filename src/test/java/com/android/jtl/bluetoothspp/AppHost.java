/*
 * Acts as the phone and system around the app in Robolectric tests. It bonds a box and installs
 * the socket that the app's next RFCOMM connect receives, and registers BtService's binder so that
 * activity binds reach one instance. It starts activities the way the system would, points the
 * app's server URL at a local stub server, and moves frames between the box and the service. Tests
 * call bondBox before createService, or use connectBox, so the service finds the box when it is
 * created. waitFor is the common pump: it runs the main looper alongside real time, so work on the
 * service's own threads and on the main thread can both finish.
 */
package com.android.jtl.bluetoothspp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays the phone and the system around the app in tests: the bonded box and its socket, the
 * running task list, and the host's part in starting the app's activities and services.
 */
public final class AppHost {
    /**
     * Address of the default box; tests compare the saved connected address against it.
     */
    public static final String BOX_ADDRESS = "00:11:22:33:44:55";
    /**
     * Holds the value of Util.serverUrl from before useStub replaced it. There is only one slot,
     * so stopStub can restore only one stub at a time.
     */
    private static String serverBeforeStub;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A box bonded with the phone, whose Bluetooth is on; the next RFCOMM socket leads to it. */
    public static BluetoothDevice bondBox(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Copies the adapter's current bonded set, so boxes bonded earlier in the test stay bonded
        // alongside the new one.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        // Robolectric's radio hands out one socket that knows no remote device.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // The socket's device field is set by reflection so that the socket reports this device as
        // its remote end. The static field then makes it the socket the shadow device hands out,
        // replacing any socket an earlier bondBox installed.
        ReflectionHelpers.setField(socket, "mDevice", device);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        return device;
    }

    /** Creates BtService as the system does on startService, and hands its binder to bindService. */
    public static ServiceController<BtService> createService() {
        // Only create() runs, not onStartCommand. The binder from onBind is registered for
        // BtService's component, so any bindService from an activity connects to this same
        // instance.
        ServiceController<BtService> controller = Robolectric.buildService(BtService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BtService.class), controller.get().onBind(null));
        return controller;
    }

    /** A bonded "JTL-9" box that BtService links to; returns once the link is up. */
    public static ServiceController<BtService> connectBox() {
        bondBox("JTL-9", BOX_ADDRESS);
        ServiceController<BtService> controller = createService();
        // The link counts as up once the service has broadcast "connect_succed". waitFor keeps the
        // looper running while the connect finishes on another thread.
        waitFor("the link", () -> broadcastSent("connect_succed"));
        return controller;
    }

    /** The launcher activity that the manifest names, started as a phone starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        // The launch intent comes from the manifest, so the test follows whatever activity the
        // manifest names. setup() takes the activity through create, start, resume and visible.
        // The cast is unchecked, so T must match the launcher class.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the activity that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startRequested(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each request can be started
        // only once. A null intent or a different class fails the test at once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the app did not start " + type.getSimpleName() + ": " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the stand-in server on a free loopback port and points the app at it. */
    public static StubServer useStub() throws IOException {
        // Port 0 lets the system pick a free port, and stub.url() reports the port it chose.
        StubServer stub = new StubServer(new File("stubs"), 0);
        serverBeforeStub = Util.serverUrl;
        Util.serverUrl = stub.url();
        return stub;
    }

    /** Stops the stand-in server and points the app back where it pointed before. */
    public static void stopStub(StubServer stub) {
        stub.stop();
        Util.serverUrl = serverBeforeStub;
    }

    /** Makes the running task list report this activity on top. */
    public static void topActivity(Class<? extends Activity> type) {
        // The task list is replaced by this single task, so any task set earlier is gone.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), type);
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    public static boolean broadcastSent(String action) {
        // Looks at every broadcast sent since the test began without removing any, so once an
        // action has been sent this stays true for the rest of the test.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The box sends a frame over the link; returns once the service has read it. */
    public static void boxSends(BtService service, String frame) throws Exception {
        // Bytes written to the feeder are what the service reads from its socket's input stream.
        OutputStream toPhone = shadowOf(service.btSocket).getInputStreamFeeder();
        toPhone.write(frame.getBytes(StandardCharsets.US_ASCII));
        toPhone.flush();
        InputStream phoneSide = service.btSocket.getInputStream();
        // The phone side is drained once available() drops to 0. The 50 ms sleep then gives the
        // reading thread time to act on what it read before the test checks the effects.
        waitFor("the service to read " + frame, () -> available(phoneSide) == 0);
        Thread.sleep(50);
    }

    /** The next bytes the phone wrote to the box, waiting until there are as many as expected. */
    public static String boxReceives(BtService service, int length) throws Exception {
        InputStream fromPhone = shadowOf(service.btSocket).getOutputStreamSink();
        // Waits until all expected bytes are there. For a 19-byte header such as
        // "[0x11][EWSPP][0007]", that is 6 + 7 + 6 characters.
        waitFor(length + " bytes to the box", () -> available(fromPhone) >= length);
        byte[] bytes = new byte[length];
        int read = 0;
        // read may return fewer bytes than asked for, so the loop repeats, each time asking only
        // for the rest.
        while (read < length) {
            read += fromPhone.read(bytes, read, length - read);
        }
        // Waits for the service's writing flag to clear, so a following send or receive does not
        // overlap a write still in progress.
        waitFor("the write to end", () -> !service.writing);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Any exception counts as no bytes available, so boxSends treats a closed stream as drained.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Runs the main looper, its clock going with the real one, until done. */
    public static void waitFor(String what, BooleanSupplier done) {
        // Allows ten seconds of real time at most. Each pass moves the looper clock 10 ms and also
        // sleeps 10 ms, so about 1000 passes fit before the timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
