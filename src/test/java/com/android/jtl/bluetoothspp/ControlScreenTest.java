/*
 * Tests DisplayMainActivity, reached as a user reaches it: from the scan screen's action-bar
 * button. It covers the link icon, and the function and no-trouble settings saved to preferences
 * and sent to the box as header frames. It also covers the box icon's long-press commands, the
 * torch, the help rows, and the software update flow against the stub server and UpdateService.
 * open() creates the service only when a test has not already linked a box. It then launches the
 * scan screen, starts the requested control screen and waits for the screen's bind to BtService.
 * tearDown destroys the service and puts back the server URL that useStub replaced.
 */
package com.android.jtl.bluetoothspp;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static com.android.jtl.bluetoothspp.AppHost.boxReceives;
import static com.android.jtl.bluetoothspp.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jtl.bluetoothspp.dialog.MessageDialog;
import com.android.jtl.bluetoothspp.internet.UpdateService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    private ServiceController<BtService> service;
    private StubServer stub;
    private ActivityController<DisplayMainActivity> control;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (stub != null) {
            AppHost.stopStub(stub);
        }
    }

    /** The control screen, opened from the scan screen's action-bar button. */
    private DisplayMainActivity open() throws Exception {
        // A test that called connectBox already has a linked service, and open() reuses it so the
        // screen binds to that one.
        if (service == null) {
            service = AppHost.createService();
        }
        ActivityController<Activity> scan = AppHost.launch();
        scan.get().findViewById(R.id.search_action_bar_btn).performClick();
        // The button click only asks for the activity; startRequested takes that request and
        // starts it. The controller is kept in the field so a test can drive its lifecycle later.
        control = AppHost.startRequested(DisplayMainActivity.class);
        DisplayMainActivity activity = control.get();
        // The bind completes through the looper, so waitFor pumps until btService is set.
        waitFor("BtService to be bound", () -> activity.btService != null);
        return activity;
    }

    private static int imageOf(View view) {
        // Reads the resource id the drawable was created from, which lets the tests compare icons
        // by resource.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLinkAndSendsTheChosenSettings() throws Exception {
        service = AppHost.connectBox();
        BtService s = service.get();
        DisplayMainActivity activity = open();
        assertEquals(R.drawable.control_con_state_connected, imageOf(activity.connStateIcon));
        assertEquals("1.0", text(activity, R.id.help_list_update_current_version));

        activity.findViewById(R.id.control_function_video_icon).performClick();
        // Clicking the video icon stores 1 under functionTypeKey and swaps the selected image and
        // text colour from camera to video.
        assertEquals(1, activity.loadSetting(DisplayMainActivity.functionTypeKey, 0));
        assertEquals(R.drawable.video_select, imageOf(activity.findViewById(R.id.control_function_video_icon)));
        assertEquals(R.drawable.camera, imageOf(activity.findViewById(R.id.control_function_camera_icon)));
        assertEquals(activity.getResources().getColor(R.color.function_select_text_color),
                ((TextView) activity.findViewById(R.id.control_function_video_text)).getCurrentTextColor());

        // Each toggle saves the new value and sends the matching header: 1 gives "0007" and 0
        // gives "0006". The loadSetting defaults are the opposite of the expected values, so a
        // missing save fails the test.
        activity.findViewById(R.id.no_trouble_switch_box).performClick();
        assertEquals(1, activity.loadSetting(DisplayMainActivity.noTroubleKey, 0));
        assertEquals("[0x11][EWSPP][0007]", boxReceives(s, 19));
        activity.findViewById(R.id.no_trouble_switch_box).performClick();
        assertEquals(0, activity.loadSetting(DisplayMainActivity.noTroubleKey, 1));
        assertEquals("[0x11][EWSPP][0006]", boxReceives(s, 19));
    }

    @Test
    public void theBoxIconSendsItsCommandsOnlyAfterALongClick() throws Exception {
        service = AppHost.connectBox();
        BtService s = service.get();
        DisplayMainActivity activity = open();
        assertTrue(activity.findViewById(R.id.main_help_three).isShown());
        View box = activity.findViewById(R.id.control_box_icon);
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_UP before any long press only hides help three and marks it seen. Had it
        // sent a frame, the boxReceives below would read that frame first and fail.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue("help three is marked seen", Util.isDisplayHelp(activity));
        assertFalse(activity.findViewById(R.id.main_help_three).isShown());

        // A long click sends "0005", and the release that follows sends "000A".
        box.performLongClick();
        assertEquals("[0x11][EWSPP][0005]", boxReceives(s, 19));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("[0x11][EWSPP][000A]", boxReceives(s, 19));
    }

    @Test
    public void torchHelpRowDemoAndBack() throws Exception {
        DisplayMainActivity activity = open();
        // No box is linked in this test, so the icon shows the disconnected state.
        assertEquals(R.drawable.control_con_state_disconnected, imageOf(activity.connStateIcon));
        View torch = activity.findViewById(R.id.lintern_icon);
        // Three clicks turn the torch on, off and on again. The camera field is read by reflection
        // to check the flash mode and, later, that the camera is released.
        torch.performClick();
        assertEquals(R.drawable.ligtern_on, imageOf(torch));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
                ((Camera) ReflectionHelpers.getField(activity, "camera")).getParameters().getFlashMode());
        torch.performClick();
        assertEquals(R.drawable.ligtern_off, imageOf(torch));
        torch.performClick();
        Camera lit = ReflectionHelpers.getField(activity, "camera");
        // Kept so the first screen can be taken through pause, stop and destroy after it finishes.
        ActivityController<DisplayMainActivity> first = control;

        View update = activity.findViewById(R.id.help_list_software_update_area);
        assertFalse(update.isShown());
        // Expanding the help row shows the update and demonstration rows and flips the indicator
        // to its open image.
        activity.findViewById(R.id.anti_lost_help).performClick();
        assertTrue(update.isShown() && activity.findViewById(R.id.display_main_demonstrate_app).isShown());
        assertEquals(R.drawable.drawable_expand_open, imageOf(activity.findViewById(R.id.control_list_view_indicate)));

        // The hints are marked seen first, so the demonstration must clear the flag for the hints
        // to show again.
        Util.setDisplayHelp(activity, true);
        activity.findViewById(R.id.display_main_demonstrate_app).performClick();
        assertFalse("the hints show again", Util.isDisplayHelp(activity));
        assertTrue(activity.isFinishing());
        // Finishing does not run the remaining lifecycle here, so pause, stop and destroy are
        // driven by hand. The torch was left on, so its camera must be released by then.
        first.pause().stop().destroy();
        assertTrue("the torch's camera is let go", shadowOf(lit).isReleased());
        DeviceScanActivity scan = AppHost.startRequested(DeviceScanActivity.class).get();
        assertTrue(scan.helpOne.isShown());

        // The service field is already set, so open() reuses the same service for the second
        // control screen.
        DisplayMainActivity again = open();
        again.findViewById(R.id.control_back_btn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
        stub = AppHost.useStub();
        Util.setConnectedDeviceName(app(), "JTL-9");
        DisplayMainActivity activity = open();
        activity.findViewById(R.id.help_list_software_update_area).performClick();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // The stub keeps each version request it receives; the first carries the saved box name
        // and device type 1.
        JsonObject request = stub.versionRequests().get(0);
        assertEquals("JTL-9", request.get("DeviceModel").getAsString());
        assertEquals(1, request.get("DeviceType").getAsInt());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Software update", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        // The left button starts UpdateService. Services started earlier, such as BtService from
        // the scan screen, are skipped until its intent is found.
        dialog.findViewById(R.id.dialog_left_btn).performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        while (!UpdateService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app()).getNextStartedService();
        }
        // The service is built with the started intent and onStartCommand is called directly, so
        // the test also sees the return value.
        UpdateService update = Robolectric.buildService(UpdateService.class, start).create().get();
        // Not sticky, so the system never starts it again without the intent.
        assertEquals(Service.START_NOT_STICKY, update.onStartCommand(start, 0, 1));
        waitFor("the install intent", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file. Its canonical path must be the app's
        // download folder plus the file name, and its bytes must match the file under
        // stubs/download.
        File apk = new File(install.getData().getPath());
        assertEquals(new File(Util.getDownloadPath(app()), "SmartBox-2.apk"), apk.getCanonicalFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/download/SmartBox-2.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        NotificationManager notifications =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The download reports its progress through notification id 0.
        assertTrue(shadowOf(notifications).getNotification(0) != null);
    }

    @Test
    public void aFailedDownloadOffersNoInstall() throws Exception {
        stub = AppHost.useStub();
        // This URL is one for which the test expects the download to fail.
        Intent start = new Intent(app(), UpdateService.class)
                .putExtra("downloadUrl", stub.url() + "/download/SmartBox-9.apk")
                .putExtra("fileName", Util.getDownloadPath(app()));
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        NotificationManager notifications =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification reads "0%" while the download runs. waitFor pumps until the text
        // changes; the test then expects "Download failed" and no install screen.
        waitFor("the download to end", () -> !"0%".equals(
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString()));
        assertEquals("Download failed",
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void noUpdateIsOfferedForTheSameVersionOrWithoutABox() throws Exception {
        stub = AppHost.useStub();
        DisplayMainActivity activity = open();
        // Expands the help row so the update row is shown before it is clicked.
        activity.findViewById(R.id.anti_lost_help).performClick();
        activity.findViewById(R.id.help_list_software_update_area).performClick();
        // With no saved box name, the screen answers at once with a toast and sends no request.
        assertEquals("No new version", ShadowToast.getTextOfLatestToast());
        assertTrue("no box name, no request", stub.versionRequests().isEmpty());
        // Clears the toasts so that the wait below sees only the toast from the second click.
        ShadowToast.reset();

        Util.setConnectedDeviceName(app(), "IQ-10");
        activity.findViewById(R.id.help_list_software_update_area).performClick();
        // With a box name saved, the check goes to the stub and the toast arrives later, so
        // waitFor pumps until it appears. No update dialog may be shown.
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No new version", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
