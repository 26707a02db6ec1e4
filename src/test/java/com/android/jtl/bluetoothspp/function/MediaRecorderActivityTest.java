package com.android.jtl.bluetoothspp.function;

import static com.android.jtl.bluetoothspp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderActivityTest {
    private MediaRecorderActivity activity;
    private TextView time;
    private ImageView record;

    @Before
    public void phoneWithACamcorder() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 640, 480, 3, 96000, 48000, 1));
        activity = Robolectric.buildActivity(MediaRecorderActivity.class).setup().get();
        time = activity.findViewById(R.id.recording_time);
        record = activity.findViewById(R.id.media_record_btn_Record);
    }

    private void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void recordsAVideoIntoTheDownloadFolder() {
        record.performClick();
        assertTrue(activity.recording);
        assertTrue(time.isShown());
        assertEquals(R.drawable.btn_shutter_video_recording, shadowOf(record.getDrawable()).getCreatedFromResId());
        runFor(Duration.ofSeconds(61));
        assertEquals("01:01", time.getText().toString());

        record.performClick();
        assertFalse(activity.recording);
        assertFalse(time.isShown());
        assertEquals(R.drawable.btn_shutter_video_default, shadowOf(record.getDrawable()).getCreatedFromResId());
        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("content://media/external/video/media", insert.getUri().toString());
        ContentValues values = insert.getContentValues();
        String name = values.getAsString("_display_name");
        assertTrue(name, name.matches("Video_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(Util.getDownloadPath(app()) + "/" + name, values.getAsString("_data"));
        assertEquals("video/mp4", values.getAsString("mime_type"));
        Intent scan = shadowOf(app()).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().endsWith(name));
    }

    @Test
    public void theRecordBroadcastTogglesAndTheTimerCountsHours() {
        app().sendBroadcast(new Intent("com.jtl.smartbox.mediaRecord"));
        runFor(Duration.ZERO);
        assertTrue(activity.recording);
        runFor(Duration.ofSeconds(3661));
        assertEquals("01:01:01", time.getText().toString());
        app().sendBroadcast(new Intent("com.jtl.smartbox.mediaRecord"));
        runFor(Duration.ZERO);
        assertFalse(activity.recording);

        activity.findViewById(R.id.media_record_back_icon).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewSizeMatchesTheRatioThenTheHeight() {
        Camera camera = Camera.open(0);
        // Robolectric's display is 320 x 470: the target height is 320.
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(400, 300),
                camera.new Size(480, 320), camera.new Size(1280, 720));
        assertEquals(camera.new Size(400, 300), MediaRecorderActivity.getOptimalPreviewSize(activity, sizes, 4.0 / 3));
        assertEquals(camera.new Size(480, 320), MediaRecorderActivity.getOptimalPreviewSize(activity, sizes, 2.0));
        assertNull(MediaRecorderActivity.getOptimalPreviewSize(activity, null, 4.0 / 3));
    }
}
