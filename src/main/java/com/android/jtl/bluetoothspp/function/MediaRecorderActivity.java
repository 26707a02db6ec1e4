/*
 * Records camera video to an MP4 file in a download folder and registers it with the media store.
 * onResume opens the camera, sizes its preview for the high-quality camcorder profile and
 * registers a broadcast receiver; the record button or that broadcast toggles between
 * startRecording and stopRecording. startRecording builds a MediaRecorder around the unlocked
 * camera, while stopRecording stops it, inserts the file's metadata, asks the media scanner to
 * index it and relocks the camera. The orientation listener feeds the rotation hint, and a handler
 * refreshes the elapsed-time label once a second.
 */
package com.android.jtl.bluetoothspp.function;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jtl.bluetoothspp.R;
import com.android.jtl.bluetoothspp.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MediaRecorderActivity extends Activity implements Camera.PreviewCallback, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Opened in onResume and released and nulled in onPause; the orientation listener and the
     * surface callbacks depend on it being open between those calls.
     */
    Camera camera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private MediaRecorder mediaRecorder;
    private ImageView recordButton;
    private ImageView backButton;
    /**
     * True only between a successful MediaRecorder.start and the next stopRecording; the click
     * handler and the broadcast receiver read it to choose start or stop.
     */
    public boolean recording = false;
    private Camera.Parameters cameraParameters;
    private CamcorderProfile camcorderProfile;
    /**
     * Uptime in milliseconds when recording started; both the elapsed-time label and the duration
     * stored with the video are measured from it.
     */
    private long recordStartTime;
    private final Handler timeHandler = new MediaRecordHandler(this);
    private TextView timeView;
    private FrameLayout timeRect;
    private ContentResolver contentResolver;
    /**
     * Metadata built by prepareOutputFile for the next video, then consumed and cleared by
     * insertVideoIntoMediaStore.
     */
    private ContentValues videoValues;
    private Uri videoUri;
    /**
     * Path of the file being recorded; set in prepareOutputFile and cleared after stopRecording
     * has indexed it.
     */
    private String outputPath;
    private String storageDir;
    private OrientationEventListener orientationListener;
    /**
     * Last device angle rounded to a multiple of 90, or -1 until the listener has a reading;
     * written by MediaOrientationListener.
     */
    int orientation = -1;
    /**
     * Registered in onResume for the smartbox record action and unregistered in onPause.
     */
    private BroadcastReceiver receiver = new MediaRecordReceiver(this);

    /**
     * Rounds a sensor angle in 0..359 to the nearest right angle: adding 45 and integer-dividing
     * by 90 picks the quadrant, and % 360 folds the top band back to 0. For example 44 gives 0, 46
     * gives 90, and 350 gives 395/90 = 4, then 360, then 0.
     */
    public static int roundOrientation(int orientation) {
        return (orientation + 45) / 90 * 90 % 360;
    }

    /**
     * Fills the given point with the default display's width and height in pixels and returns that
     * same point.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySize(Activity activity, Point point) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        point.set(display.getWidth(), display.getHeight());
        return point;
    }

    /**
     * Chooses the size whose height is nearest the display's shorter side, first among sizes whose
     * width/height ratio is within 0.001 of targetRatio and, if none qualify, among all sizes.
     * With a 1080x1920 display and a 1920x1080 target (ratio about 1.778), a list of 1280x720 and
     * 1920x1080 yields 1920x1080, since 1080 matches exactly. Returns null when the list is null
     * or empty.
     */
    public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> list, double targetRatio) {
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        if (list != null) {
            Point point = getDisplaySize(activity, new Point());
            int targetHeight = Math.min(point.x, point.y);
            double minHeightDiff = Double.MAX_VALUE;
            for (Camera.Size size : list) {
                double ratio = (double) size.width / size.height;
                // The negated test keeps sizes within the ratio tolerance; strict < means the
                // first of equally close sizes wins.
                if (!(Math.abs(ratio - targetRatio) > 0.001) && Math.abs(size.height - targetHeight) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - targetHeight);
                }
            }
            if (optimalSize == null) {
                Log.w("MediaRecorderActivity", "No preview size match the aspect ratio");
                for (Camera.Size size : list) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
        }
        return optimalSize;
    }

    /**
     * The quoted word is literal, so names read Video_ followed by the date, an underscore and the
     * time to the second in the default time zone.
     */
    private String formatVideoName(long timeValue) {
        Date date = new Date(timeValue);
        return new SimpleDateFormat("'Video'_yyyyMMdd_HHmmss").format(date);
    }

    /**
     * Reads the current parameters, takes the high-quality profile for camera id 0 and sets the
     * preview to the best match for that profile's aspect ratio. After a preview change the
     * parameters are applied and read back, so the later video-size write starts from what the
     * driver accepted. Must run after Camera.open and before startPreview, as in onResume; it also
     * stores camcorderProfile, which prepareMediaRecorder needs.
     */
    private void setCameraParameters() {
        Log.d("MediaRecorderActivity", "setCameraParameter E");
        this.cameraParameters = this.camera.getParameters();
        this.camcorderProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH);
        List<Camera.Size> supportedPreviewSizes = this.cameraParameters.getSupportedPreviewSizes();
        double aspectRatio = (double) this.camcorderProfile.videoFrameWidth / this.camcorderProfile.videoFrameHeight;
        Camera.Size optimalPreviewSize = getOptimalPreviewSize(this, supportedPreviewSizes, aspectRatio);
        // Recording frame size as WIDTHxHEIGHT, written below into the driver's video-size key.
        String previewSizeStr = this.camcorderProfile.videoFrameWidth + "x" + this.camcorderProfile.videoFrameHeight;
        if (!this.cameraParameters.getPreviewSize().equals(optimalPreviewSize)) {
            this.cameraParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            this.camera.setParameters(this.cameraParameters);
            this.cameraParameters = this.camera.getParameters();
        }
        Log.d("MediaRecorderActivity", "Preview size is " + optimalPreviewSize.width + "x" + optimalPreviewSize.height);
        Log.d("MediaRecorderActivity", "Video size is " + this.camcorderProfile.videoFrameWidth + "x" + this.camcorderProfile.videoFrameHeight);
        this.cameraParameters.set("video-size", previewSizeStr);
        this.camera.setParameters(this.cameraParameters);
    }

    /**
     * Broadcasts a media-scanner request for the file so it appears in media apps; any failure,
     * including a null path, is caught and printed.
     */
    private void refreshMedia(String data) {
        try {
            Uri uri = Uri.fromFile(new File(data));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            Log.d("MediaRecorderActivity", "refreshMedia path = " + data + ", localUri = " + uri);
            // The include-stopped-packages flag lets receivers in stopped applications get this
            // broadcast too.
            if (Util.isHoneycombMr1OrLater()) {
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the music service command broadcast with command pause so other playback stops before
     * the microphone starts capturing.
     */
    private void pauseMusic() {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }

    /**
     * Called from the record button and the broadcast receiver. Any RuntimeException from
     * preparing or starting, including a wrapped prepare IOException, leaves the recorder
     * released, the camera relocked and recording false. On success it stamps the start time,
     * shows the timer and calls updateRecordingTime, which keeps itself going through the handler.
     */
    final void startRecording() {
        try {
            prepareMediaRecorder();
            pauseMusic();
            this.mediaRecorder.start();
        } catch (RuntimeException e) {
            Log.e("MediaRecorderActivity", "Could not start media recorder. ", e);
            releaseMediaRecorder();
            // prepareMediaRecorder unlocked the camera for the recorder; relocking returns it to
            // this process so preview and a later attempt can use it.
            this.camera.lock();
            return;
        }
        this.recording = true;
        this.recordStartTime = SystemClock.uptimeMillis();
        this.timeView.setText("");
        this.timeView.setVisibility(View.VISIBLE);
        this.recordButton.setImageResource(R.drawable.btn_shutter_video_recording);
        updateRecordingTime();
    }

    /**
     * Adds the prepared metadata, plus the file size and a duration measured from recordStartTime
     * to now, as a row in the external video collection, then updates that row with the same
     * values. If the insert or update throws, videoUri is left null. Needs videoValues from
     * prepareOutputFile, and sets it to null afterwards so each recording's values are used once.
     */
    private void insertVideoIntoMediaStore() {
        Uri uri = Uri.parse("content://media/external/video/media");
        videoValues.put("_size", new File(outputPath).length());
        long duration = SystemClock.uptimeMillis() - this.recordStartTime;
        try {
            videoValues.put("duration", duration);
            this.videoUri = this.contentResolver.insert(uri, this.videoValues);
            this.contentResolver.update(videoUri, videoValues, null, null);
        } catch (Exception e) {
            this.videoUri = null;
        } finally {
            Log.v("MediaRecorderActivity", "Current video URI: " + videoUri);
        }
        this.videoValues = null;
    }

    /**
     * Builds the path storageDir/Video_<date>_<time>.mp4, creating the folder if needed, and
     * collects title, display name, time taken, MIME type and path as pending media-store values.
     * Two recordings started within the same second get the same name.
     */
    private void prepareOutputFile() {
        File dir = new File(this.storageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long now = System.currentTimeMillis();
        String videoName = formatVideoName(now);
        String videoBaseName = videoName + ".mp4";
        String outputFilePath = this.storageDir + "/" + videoBaseName;
        new File(this.storageDir).mkdirs();
        ContentValues values = new ContentValues(7);
        values.put("title", videoName);
        values.put("_display_name", videoBaseName);
        values.put("datetaken", now);
        values.put("mime_type", "video/mp4");
        values.put("_data", outputFilePath);
        this.outputPath = outputFilePath;
        Log.v("MediaRecorderActivity", "Current camera video filename: " + outputPath);
        videoValues = values;
    }

    /**
     * When the device cannot report orientation the listener stays disabled and orientation
     * remains -1, which makes the recording rotation hint 0.
     */
    private void initOrientationListener() {
        this.orientationListener = new MediaOrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);
        try {
            if (this.orientationListener.canDetectOrientation()) {
                this.orientationListener.enable();
            } else {
                this.orientationListener.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the last rounded device angle into the recorder's rotation hint; an unknown angle
     * gives 0. For front-facing info the device angle is subtracted, e.g. info orientation 270 and
     * device 90 give (360 + 180) % 360 = 180; otherwise, info orientation 90 and device 180 give
     * 270 + 90 = 360, returned as 0.
     */
    @SuppressLint({"NewApi"})
    private int getRecordingRotation() {
        int tempOrientation = this.orientation;
        if (tempOrientation == -1) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 + (info.orientation - tempOrientation)) % 360;
        }
        // back camera: offset by 90 degrees, a full turn counts as 0
        int rotation = (info.orientation + tempOrientation) % 360 + 90;
        return rotation == 360 ? 0 : rotation;
    }

    /**
     * Shows time since recordStartTime as MM:SS, or HH:MM:SS once an hour has passed, each field
     * padded to two digits, then posts message 1 for the next whole-second boundary. For 3,725,400
     * ms the delay is 1000 - 400 = 600 ms, totalSeconds 3725, minutes 62, hours 1, so the label
     * reads 01:02:05. Once recording is false nothing is posted, which ends the cycle.
     */
    final void updateRecordingTime() {
        if (this.recording) {
            long now = SystemClock.uptimeMillis() - this.recordStartTime;
            long nextUpdateDelay = 1000L - now % 1000L;
            long totalSeconds = now / 1000L;
            long minutes = totalSeconds / 60L;
            long hours = minutes / 60L;
            long displayMinutes = minutes - (hours * 60L);
            String seconds = Long.toString(totalSeconds - (minutes * 60L));
            if (seconds.length() < 2) {
                seconds = "0" + seconds;
            }
            String timeText = Long.toString(displayMinutes);
            if (timeText.length() < 2) {
                timeText = "0" + timeText;
            }
            timeText = timeText + ":" + seconds;
            if (hours > 0L) {
                String hoursText = Long.toString(hours);
                if (hoursText.length() < 2) {
                    hoursText = "0" + hoursText;
                }
                timeText = hoursText + ":" + timeText;
            }
            this.timeView.setText(timeText);
            this.timeHandler.sendEmptyMessageDelayed(1, nextUpdateDelay);
        }
    }

    /**
     * Configures a new MediaRecorder in the order it requires: camera, sources, profile (which
     * also sets output format and encoders), output file, preview surface, rotation hint, then
     * prepare. The camera must be unlocked before setCamera so the recorder can take it over. A
     * prepare IOException releases the recorder and is rethrown unchecked for startRecording to
     * catch; listeners are attached only after prepare succeeds.
     */
    @SuppressLint({"NewApi"})
    private void prepareMediaRecorder() {
        this.mediaRecorder = new MediaRecorder();
        this.camera.unlock();
        this.mediaRecorder.setCamera(this.camera);
        this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // H.264 is written into the shared profile before setProfile copies its fields into the
        // recorder.
        camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setProfile(camcorderProfile);
        // Zero disables the duration limit; the size limit below is disabled the same way, and any
        // RuntimeException from that setter is ignored so recording goes ahead without it.
        mediaRecorder.setMaxDuration(0);
        prepareOutputFile();
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            mediaRecorder.setMaxFileSize(0);
        } catch (RuntimeException ignored) {
        }
        mediaRecorder.setOrientationHint(getRecordingRotation());
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e("MediaRecorderActivity", "prepare failed", e);
            releaseMediaRecorder();
            throw new RuntimeException(e);
        }
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setOnInfoListener(this);
    }

    /**
     * Stops and finalizes the current file when recording, then always resets the button, releases
     * the recorder and relocks the camera, so it also serves as cleanup. Listeners are detached
     * first so a recorder error during stop cannot call back into this method. A failing stop is
     * only logged; the media-store insert and scanner request still run. Requires a non-null
     * camera, which is why onPause calls it before releasing the camera.
     */
    final void stopRecording() {
        Log.v("MediaRecorderActivity", "stopVideoRecording");
        if (recording) {
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("MediaRecorderActivity", "stop fail", e);
            }
            recording = false;
            timeView.setVisibility(View.GONE);
            insertVideoIntoMediaStore();
            refreshMedia(outputPath);
            this.outputPath = null;
        }
        this.recordButton.setImageResource(R.drawable.btn_shutter_video_default);
        releaseMediaRecorder();
        this.camera.lock();
    }

    /**
     * The null check makes repeated calls, as on the failure paths, harmless: the recorder is
     * reset and released at most once.
     */
    private void releaseMediaRecorder() {
        Log.v("MediaRecorderActivity", "Releasing media recorder.");
        if (null != mediaRecorder) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * The back icon finishes the activity, which runs onPause and so stops any recording; the
     * record button toggles recording.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.media_record_back_icon:
                finish();
                break;
            case R.id.media_record_btn_Record:
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Locks the screen to portrait, hides title and status bar, wires the surface callback and the
     * two buttons, and resolves the storage folder. requestWindowFeature has to precede
     * setContentView, otherwise the platform throws. The camera is opened later, in onResume.
     */
    public void onCreate(Bundle bundle) {
        Log.d("MediaRecorderActivity", "onCreate E");
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_layout);
        surfaceView = (SurfaceView) findViewById(R.id.SurfaceView01);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        recordButton = (ImageView) findViewById(R.id.media_record_btn_Record);
        recordButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.media_record_back_icon);
        backButton.setOnClickListener(this);
        timeView = (TextView) findViewById(R.id.recording_time);
        timeRect = (FrameLayout) findViewById(R.id.recording_time_rect);
        contentResolver = getContentResolver();
        initOrientationListener();
        storageDir = Util.getDownloadPath(this);
    }

    /**
     * Only the unknown error code ends recording; other codes are just logged.
     */
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        Log.e("MediaRecorderActivity", "MediaRecorder error. what=" + what + ". extra=" + extra);
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopRecording();
        }
    }

    /**
     * Either limit event stops an active recording, though both limits are set to zero in
     * prepareMediaRecorder.
     */
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (this.recording) {
                stopRecording();
            }
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED && this.recording) {
            stopRecording();
        }
    }

    public void onPreviewFrame(byte[] data, Camera previewCamera) {
    }

    /**
     * Opens the default camera, applies the profile-matched preview size and starts preview, then
     * listens for the record broadcast while in the foreground. The vibrator service lookup result
     * is discarded.
     */
    protected void onResume() {
        Log.d("MediaRecorderActivity", "onResume E");
        super.onResume();
        camera = Camera.open();
        setCameraParameters();
        camera.startPreview();
        getSystemService(Context.VIBRATOR_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jtl.smartbox.mediaRecord");
        registerReceiver(receiver, filter);
    }

    /**
     * The listener is disabled here rather than in onPause, so angle updates still arrive while
     * paused but are dropped because camera is null.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.orientationListener.disable();
    }

    /**
     * Unregisters the broadcast receiver and finishes any recording, then frees the camera for
     * other apps. Unregistration is wrapped because it throws when the receiver is not registered,
     * and the preview callback is cleared before release so no frame reaches a released camera.
     */
    protected void onPause() {
        Log.d("MediaRecorderActivity", "onPause E");
        super.onPause();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (recording) {
            stopRecording();
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Resizes the surface view to the preview's aspect ratio. In portrait the preview is rotated
     * 90 degrees and the width is derived from the height: a 1920x1080 preview (ratio about 1.778)
     * on a view 1600 pixels tall gets width 900. In landscape the height is derived from the width
     * instead.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d("MediaRecorderActivity", "surfaceChanged E");
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        float previewRatio = (float) previewSize.width / previewSize.height;
        int previewSurfaceWidth = surfaceView.getWidth();
        int previewSurfaceHeight = surfaceView.getHeight();
        Log.d("MediaRecorderActivity", "previewSurfaceWidth = " + previewSurfaceWidth + ", previewSurfaceHeight = " + previewSurfaceHeight);
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(90);
            layoutParams.height = previewSurfaceHeight;
            layoutParams.width = (int) (previewSurfaceHeight / previewRatio);
        } else {
            camera.setDisplayOrientation(0);
            layoutParams.width = previewSurfaceWidth;
            layoutParams.height = (int) (previewSurfaceWidth / previewRatio);
        }
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Binds the camera preview to the new surface; this relies on onResume having opened the
     * camera.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("MediaRecorderActivity", "surfaceCreated E");
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("MediaRecorderActivity", "surfaceDestroyed E");
    }
}
