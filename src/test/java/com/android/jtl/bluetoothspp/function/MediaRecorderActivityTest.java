/*
 * Drives MediaRecorderActivity under Robolectric with one back camera, a high-quality camcorder
 * profile and an accelerometer, all set before the activity is set up. PhoneRecorder makes prepare
 * open its output file first, so a folder that cannot hold the file makes recording fail. Time
 * moves only through runFor, which advances the paused main looper, so the timer's text can be
 * checked at exact seconds. The tests cover a full record and stop with its MediaStore row and
 * scan broadcast, the record broadcast, a failed prepare, and the choice of preview size.
 */
package com.android.jtl.bluetoothspp.function;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderActivityTest.PhoneRecorder.class)
public class MediaRecorderActivityTest {
    /** The phone's recorder: prepare opens the output file, as a real one does. */
    @Implements(MediaRecorder.class)
    public static class PhoneRecorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void prepare() {
            try {
                // Opening the stream creates or empties the file, and throws if the file cannot be
                // created, for instance when its folder's place is taken by a plain file.
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                // sneakyThrow rethrows the checked IOException unchanged, since this override
                // declares no exception.
                throw org.robolectric.util.Util.sneakyThrow(e);
            }
            // The shadow's own prepare runs only once the file exists.
            super.prepare();
        }
    }

    private ActivityController<MediaRecorderActivity> controller;
    private SensorManager sensors;
    private MediaRecorderActivity activity;
    private TextView time;
    private ImageView record;

    @Before
    public void phoneWithACamcorder() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // A 640 x 480, 30 fps profile is registered for camera 0 at QUALITY_HIGH.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 640, 480, 3, 96000, 48000, 1));
        controller = Robolectric.buildActivity(MediaRecorderActivity.class);
        sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // Added before setup so the sensor exists when the activity registers its orientation
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = controller.setup().get();
        time = activity.findViewById(R.id.recording_time);
        record = activity.findViewById(R.id.media_record_btn_Record);
    }

    /**
     * Runs the main-looper tasks that fall due within the duration, moving the clock with no real
     * waiting.
     */
    private void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void recordsAVideoIntoTheDownloadFolder() {
        record.performClick();
        assertTrue(activity.recording);
        assertTrue(time.isShown());
        assertEquals(R.drawable.btn_shutter_video_recording, shadowOf(record.getDrawable()).getCreatedFromResId());
        // 61 seconds show as minutes and seconds, 01:01, with no hour field.
        runFor(Duration.ofSeconds(61));
        assertEquals("01:01", time.getText().toString());

        record.performClick();
        assertFalse(activity.recording);
        assertFalse(time.isShown());
        assertEquals(R.drawable.btn_shutter_video_default, shadowOf(record.getDrawable()).getCreatedFromResId());
        // The first insert is the video's MediaStore row; its _data value must equal the download
        // path, a slash, then the display name.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("content://media/external/video/media", insert.getUri().toString());
        ContentValues values = insert.getContentValues();
        String name = values.getAsString("_display_name");
        assertTrue(name, name.matches("Video_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(Util.getDownloadPath(app()) + "/" + name, values.getAsString("_data"));
        assertEquals("video/mp4", values.getAsString("mime_type"));
        // The scan request is the second broadcast recorded by the application.
        Intent scan = shadowOf(app()).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().endsWith(name));
    }

    @Test
    public void theRecordBroadcastTogglesAndTheTimerCountsHours() {
        app().sendBroadcast(new Intent("com.jtl.smartbox.mediaRecord"));
        // The broadcast is handled through the main looper, so a zero-length run is needed before
        // recording is checked.
        runFor(Duration.ZERO);
        assertTrue(activity.recording);
        // 3661 s is 1 h 1 min 1 s, so the hour field appears: 01:01:01.
        runFor(Duration.ofSeconds(3661));
        assertEquals("01:01:01", time.getText().toString());
        app().sendBroadcast(new Intent("com.jtl.smartbox.mediaRecord"));
        runFor(Duration.ZERO);
        assertFalse(activity.recording);

        activity.findViewById(R.id.media_record_back_icon).performClick();
        assertTrue(activity.isFinishing());
        // Finishing alone leaves the orientation listener registered; it goes only when the
        // activity is destroyed.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue("the orientation listener is let go", shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aRecorderThatCannotPrepareLeavesTheScreenAsItWas() throws IOException {
        // The download folder's place is taken by a file, so the video file cannot be opened.
        Util.setConnectedDeviceName(app(), "Full-Box");
        File folder = new File(Util.getDownloadPath(app()));
        folder.getParentFile().mkdirs();
        // A plain file takes the folder's place, so PhoneRecorder.prepare cannot create the video
        // file inside it.
        assertTrue(folder.createNewFile());
        try {
            MediaRecorderActivity full = Robolectric.buildActivity(MediaRecorderActivity.class).setup().get();
            ImageView button = full.findViewById(R.id.media_record_btn_Record);
            button.performClick();
            // The failed start must leave recording off, the timer hidden and the default button
            // image.
            assertFalse(full.recording);
            assertFalse(full.findViewById(R.id.recording_time).isShown());
            assertEquals(R.drawable.btn_shutter_video_default, shadowOf(button.getDrawable()).getCreatedFromResId());
        } finally {
            // Deleted even when an assertion fails, so the file does not stay behind.
            folder.delete();
        }
    }

    @Test
    public void previewSizeMatchesTheRatioThenTheHeight() {
        Camera camera = Camera.open(0);
        // Robolectric's display is 320 x 470: the target height is 320.
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(400, 300),
                camera.new Size(480, 320), camera.new Size(1280, 720));
        // For 4/3, both 640 x 480 and 400 x 300 match the ratio; their heights differ from 320 by
        // 160 and 20, so 400 x 300 wins.
        assertEquals(camera.new Size(400, 300), MediaRecorderActivity.getOptimalPreviewSize(activity, sizes, 4.0 / 3));
        // No size has a ratio of 2.0 (480 x 320 is 1.5, 1280 x 720 about 1.78), so the nearest
        // height wins: 480 x 320, off by 0.
        assertEquals(camera.new Size(480, 320), MediaRecorderActivity.getOptimalPreviewSize(activity, sizes, 2.0));
        // A null size list gives null rather than an exception.
        assertNull(MediaRecorderActivity.getOptimalPreviewSize(activity, null, 4.0 / 3));
    }
}
