/*
 * Drives CameraActivity under Robolectric with two fake cameras, registered before each test: id 0
 * faces back and id 1 faces front. PhoneCamera replaces Camera's open, takePicture and
 * startPreview. With it, a camera marked busy refuses to open, and a second capture before the
 * preview restarts throws. The tests cover saving a delivered picture with its media-scan
 * broadcast, the shot broadcast, camera switching, closing the screen and releasing its listener,
 * and exiting on a busy camera. They also check the static helpers for angles, picture sizes and
 * mode lists.
 */
package com.android.jtl.bluetoothspp.function;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static com.android.jtl.bluetoothspp.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.ImageView;

import com.android.jtl.bluetoothspp.R;
import com.android.jtl.bluetoothspp.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.PhoneCamera.class)
public class CameraActivityTest {

    /** The phone's camera: busy while another app holds it, and one capture at a time. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Static, so it outlives a single test; twoCameras resets it to false before each test, so
         * only aBusyCameraClosesTheScreen sees a busy camera.
         */
        static boolean busy;
        /**
         * Set by takePicture and cleared only by startPreview, so the activity must restart the
         * preview before asking for another picture.
         */
        private boolean capturing;

        @Implementation
        protected static Camera open(int id) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        /**
         * Records the capture but calls none of the callbacks, so the tests deliver the picture
         * themselves through pictureCallback.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (capturing) {
                throw new RuntimeException("takePicture failed");
            }
            capturing = true;
        }

        @Override
        @Implementation
        protected void startPreview() {
            super.startPreview();
            capturing = false;
        }
    }

    @Before
    public void twoCameras() {
        PhoneCamera.busy = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The ids matter: the switch test expects id 1 to be the front camera and id 0 the back
        // one.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void captureSavesThePictureAndHasItScanned() throws Exception {
        Util.setConnectedDeviceName(app(), "JTL-9");
        // setup runs create, start and resume, and by then the back camera must be open and
        // previewing.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(shadowOf(activity.camera).isPreviewing());
        activity.findViewById(R.id.camera_btn_capture).performClick();
        assertFalse(activity.canCapture);
        // A second tap while the picture is taken asks for no second one.
        activity.findViewById(R.id.camera_btn_capture).performClick();

        // The camera delivers the JPEG.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        activity.pictureCallback.onPictureTaken(jpeg, activity.camera);
        // canCapture turning true again marks the end of the save; only then are the file and the
        // broadcast checked.
        waitFor("the picture to be saved", () -> activity.canCapture);

        // Only files whose names start with Image are counted, so other files in the download
        // folder do not upset the count of one.
        File[] saved = new File(Util.getDownloadPath(app())).listFiles((dir, name) -> name.startsWith("Image"));
        assertEquals(1, saved.length);
        // The expected name is Image_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("Image_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(new File(Util.storageRootPath, "JTL-9"), saved[0].getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
        // The scan request is the first broadcast the app sent, and it points at the saved file's
        // Uri.
        Intent scan = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void theShotBroadcastCapturesAndTheButtonsSwitchAndGoBack() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class);
        // The accelerometer is added before setup so it exists when the activity registers its
        // orientation listener; the non-empty listener list after setup confirms the registration.
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraActivity activity = controller.setup().get();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        app().sendBroadcast(new Intent("com.jtl.smartbox.shot"));
        // canCapture drops to false once the broadcast has started a capture.
        waitFor("the shot", () -> !activity.canCapture);

        ImageView switchButton = activity.findViewById(R.id.camera_btn_switch);
        // Each click opens the other camera: first id 1 with the front icon, then id 0 with the
        // back icon.
        switchButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(R.drawable.ic_switch_front, shadowOf(switchButton.getDrawable()).getCreatedFromResId());
        switchButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(R.drawable.ic_switch_back, shadowOf(switchButton.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.camera_back_icon).performClick();
        assertTrue(activity.isFinishing());
        // The sensor listener list must be empty only after destroy, not merely after finishing.
        controller.pause().stop().destroy();
        assertTrue("the orientation listener is let go", shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aBusyCameraClosesTheScreen() {
        // With busy set, PhoneCamera.open throws, and the activity is expected to finish rather
        // than crash.
        PhoneCamera.busy = true;
        assertTrue(Robolectric.buildActivity(CameraActivity.class).setup().get().isFinishing());
    }

    @Test
    public void anglesPictureSizesAndModeLists() {
        // Angles round to the nearest multiple of 90, with 45 rounding up: 44 gives 0, 45 gives
        // 90, 300 gives 270, and 350 wraps past 360 to 0.
        assertEquals(0, CameraActivity.roundToRightAngle(44));
        assertEquals(90, CameraActivity.roundToRightAngle(45));
        assertEquals(270, CameraActivity.roundToRightAngle(300));
        assertEquals(0, CameraActivity.roundToRightAngle(350));

        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1280, 960), camera.new Size(640, 480));
        // 2592x1944 is not in the list, yet the call succeeds and sets 1280 x 960 from the list.
        assertTrue(CameraActivity.applyPictureSize("2592x1944", sizes, params));
        assertEquals(camera.new Size(1280, 960), params.getPictureSize());
        // A known size is set first to show that the failures leave it alone. A string without an
        // x and an empty size list both return false and keep 320 x 240.
        params.setPictureSize(320, 240);
        assertFalse(CameraActivity.applyPictureSize("2592", sizes, params));
        assertFalse(CameraActivity.applyPictureSize("2592x1944", Collections.emptyList(), params));
        assertEquals(camera.new Size(320, 240), params.getPictureSize());

        assertTrue(CameraActivity.containsString("auto", Arrays.asList("off", "auto")));
        assertFalse(CameraActivity.containsString("torch", Arrays.asList("off", "auto")));
        // A null list gives false rather than an exception.
        assertFalse(CameraActivity.containsString("auto", null));
    }
}
