/*
 * Runs a full-screen portrait camera screen. onResume opens the current camera, applies picture
 * size, scene, flash, rotation and focus settings, and starts the preview; onPause stops the
 * preview and releases the camera. The capture button clears canCapture and calls takePicture with
 * shutter and picture callbacks. savePicture writes the JPEG bytes to a timestamped file in the
 * download folder, and refreshMedia asks the media scanner to index a path. The switch button
 * cycles cameraId through the cameras, reopening and reconfiguring each one.
 */
package com.android.jtl.bluetoothspp.function;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.jtl.bluetoothspp.R;
import com.android.jtl.bluetoothspp.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity implements
		Camera.PreviewCallback, View.OnClickListener {
	/**
	 * The open camera, or null after release; the preview view is given or cleared of it whenever
	 * it changes.
	 */
	Camera camera;
	Preview preview;
	private ImageView captureButton;
	private ImageView backIcon;
	private ImageView switchButton;
	/**
	 * Index of the camera to open. It starts at 0 and is -1 only while openCamera has released one
	 * camera and not yet opened another.
	 */
	private int cameraId = 0;
	/**
	 * Cleared when a shot starts, so capture taps do nothing until it is set true again.
	 */
	public boolean canCapture = true;
	private int cameraCount;
	private Parameters parameters;
	/**
	 * A value of -1 makes getPreviewRotation return 0. Any other value is taken as degrees and
	 * combined with the camera's sensor orientation.
	 */
	int displayRotation;
	/**
	 * Set in onCreate and joined directly to the file name, so pictures land inside this folder
	 * only if it ends with a separator.
	 */
	private String saveDir;

	private String generateFileName(long dateTaken) {
		Date date = new Date(dateTaken);
		// Quoted text is literal, so names are Image_ followed by date and time digits. Two shots
		// in the same second get the same name, and the second overwrites the first.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'Image'_yyyyMMdd_HHmmss");
		String filename = dateFormat.format(date);
		return filename;
	}

	private void releaseCamera() {
		if (camera != null) {
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
	}

	void refreshMedia(String path) {
		try {
			Uri uri = Uri.fromFile(new File(path));
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					uri);
			Log.d("CameraActivity", "refreshMedia path = " + path
					+ ", localUri = " + uri);
			// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12. setFlags replaces all flags before
			// addFlags adds NEW_TASK.
			if (Util.isHoneycombMr1OrLater()) {
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final ShutterLogCallback shutterCallback = new ShutterLogCallback(this);

	public static boolean containsString(String target, List<String> list) {
		// A null list, which the camera returns when it supports no modes of that kind, counts as
		// not containing target.
		if ((list == null) || list.indexOf(target) < 0) {
			return false;
		}
		return true;
	}

	public static boolean applyPictureSize(String picsizeParam,
			List<Camera.Size> supportSizes, Parameters params) {
		boolean applied = false;
		// Text without an x applies nothing and returns false. The two parses still throw
		// NumberFormatException for a non-numeric part, as in "axb".
		int index = picsizeParam.indexOf('x');
		if (index != -1) {
			Integer.parseInt(picsizeParam.substring(0, index));
			Integer.parseInt(picsizeParam.substring(index + 1));

			// The first supported size is used; the parsed dimensions are not applied.
			Iterator<Camera.Size> it = supportSizes.iterator();
			// An empty size list leaves params unchanged and returns false.
			if (it.hasNext()) {
				Camera.Size mSize = it.next();
				int width = mSize.width;
				int height = mSize.height;
				params.setPictureSize(width, height);
				Log.d("CameraActivity", "Picture size is " + width + "x" + height);
				applied = true;
			}
		}
		return applied;
	}

	/**
	 * Rounds to the nearest multiple of 90 and wraps 360 to 0. For example, 44 gives 0 and 46
	 * gives 90, while 320 gives (365 / 90) * 90 = 360, which wraps to 0.
	 */
	public static int roundToRightAngle(int degrees) {
		return (((degrees + 45) / 90) * 90) % 360;
	}

	private void setCameraParameters() {
		Log.d("CameraActivity", "setCameraParameter E");
		// Starts from the camera's current parameters and replaces the cached copy that openCamera
		// reapplies on reconnect.
		parameters = camera.getParameters();

		List<Camera.Size> supportedPictureSizes = parameters
				.getSupportedPictureSizes();
		applyPictureSize("2592x1944", supportedPictureSizes, parameters);

		parameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
		if (containsString(Parameters.FLASH_MODE_AUTO, parameters
				.getSupportedFlashModes())) {
			parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
		}
		// Sets how the camera rotates the saved JPEG, from displayRotation and the current
		// camera's orientation.
		parameters.setRotation(getPreviewRotation());
		if (containsString(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
				parameters.getSupportedFocusModes())) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		camera.setParameters(parameters);
	}

	private int getPreviewRotation() {
		int rotation = 0;

		if (displayRotation != -1) {
			// Compute the rotation
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// The front camera subtracts: orientation 270 with displayRotation 90 gives (270 -
				// 90 + 360) % 360 = 180. Adding 360 keeps the value non-negative before the
				// modulo.
				rotation = (info.orientation - displayRotation + 360) % 360;
			} else { // back-facing
				// The back camera adds: orientation 90 with displayRotation 90 gives 180.
				rotation = (info.orientation + displayRotation) % 360;
			}
		}
		return rotation;
	}

	private void switchCamera(int id) {
		Log.d("CameraActivity", "switchCameraId cameraId = " + id);
		if (id == 0) {
			this.switchButton.setImageResource(R.drawable.ic_switch_back);
		} else {
			this.switchButton.setImageResource(R.drawable.ic_switch_front);
		}

		this.cameraId = id;
		// Stopping and releasing first leaves camera null, so openCamera takes its open path
		// instead of reconnecting.
		this.camera.stopPreview();
		releaseCamera();

		this.camera = openCamera(this.cameraId);
		if (camera == null) {
			finish();
			return;
		}

		Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, mCameraInfo);
		boolean isFrontCamera = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		int mDisplayRotation = 0;
		if (isFrontCamera) {
			// The front camera gets 270 minus its orientation, so orientation 270 gives 0 and 90
			// gives 180; back cameras keep 0.
			mDisplayRotation = 270 - mCameraInfo.orientation;
		}

		setCameraParameters();

		this.camera.startPreview();
		this.preview.setPreviewCamera(this.camera, mDisplayRotation, cameraId);
	}

	private OrientationEventListener orientationListener;

	private void initOrientationListener() {
		orientationListener = new CameraOrientationListener(this, this,
				SensorManager.SENSOR_DELAY_NORMAL);

		try {
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			} else {
				orientationListener.disable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When id matches the open camera, it reconnects and reapplies the cached parameters.
	 * Otherwise it releases the camera and opens id. cameraId stays -1 until Camera.open succeeds,
	 * and null is returned when it fails.
	 */
	public synchronized Camera openCamera(int id) {
		if (camera != null && cameraId != id) {
			preview.setCamera(null);
			camera.release();
			camera = null;
			cameraId = -1;
		}
		if (camera == null) {
			try {
				Log.v("CameraActivity", "open camera " + id);
				camera = Camera.open(id);
				cameraId = id;
				parameters = camera.getParameters();
			} catch (RuntimeException e) {
				Log.e("CameraActivity", "fail to connect Camera", e);
			}
		} else {
			try {
				camera.reconnect();
			} catch (IOException e) {
				Log.e("CameraActivity", "reconnect failed.");
			}
			camera.setParameters(parameters);
		}
		return camera;
	}

	public String savePicture(byte[] data) {
		Bitmap bitmap = null;
		File dirFile = new File(saveDir);
		// The result of mkdirs is not checked. If the folder can't be made, the stream below fails
		// and its exception is printed.
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		String filename = generateFileName(System.currentTimeMillis());
		String picturePath = saveDir + filename + ".jpg";

		FileOutputStream out = null;
		try {
			// A write failure is printed and the path is still returned, even when no file was
			// written.
			out = new FileOutputStream(picturePath);
			out.write(data);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bitmap != null) {
				try {
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return picturePath;

	}

	/**
	 * Registered for the shot action in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver refreshReceiver = new TakePictureReceiver(this);

	Camera.PictureCallback pictureCallback = new PictureTakenCallback(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_btn_capture:
			// canCapture goes false before takePicture, so a second tap during capture is ignored;
			// the preview border shows while the shot is taken.
			if (canCapture) {
				canCapture = false;
				preview.setBorderVisible(true);
				camera.takePicture(shutterCallback, null, null, pictureCallback);
			}
			break;
		case R.id.camera_btn_switch:
			// Cycles ids modulo the camera count: with 2 cameras, id 0 goes to 1 and 1 goes back
			// to 0.
			switchCamera((cameraId + 1) % cameraCount);
			break;
		case R.id.camera_back_icon:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("CameraActivity", "onCreate E");
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, as it does here.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_layout);
		this.preview = (Preview) findViewById(R.id.Camera_SurfaceView);
		this.captureButton = (ImageView) findViewById(R.id.camera_btn_capture);
		this.captureButton.setOnClickListener(this);
		this.backIcon = (ImageView) findViewById(R.id.camera_back_icon);
		this.backIcon.setOnClickListener(this);
		this.switchButton = (ImageView) findViewById(R.id.camera_btn_switch);
		this.switchButton.setOnClickListener(this);
		// The orientation listener lives from onCreate to onDestroy, across pauses.
		initOrientationListener();
		saveDir = Util.getDownloadPath(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orientationListener.disable();
	}

	@Override
	protected void onPause() {
		Log.d("CameraActivity", "onPause E");
		super.onPause();
		try {
			// unregisterReceiver throws if the receiver was never registered, as when onResume
			// finished early; the catch absorbs that.
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Releasing on pause frees the camera for other apps; onResume reopens cameraId.
		if (camera != null) {
			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
	}

	@Override
	protected void onResume() {
		Log.d("CameraActivity", "onResume E");
		super.onResume();
		// Read on every resume; the switch button cycles ids modulo this count.
		cameraCount = Camera.getNumberOfCameras();

		// camera is null here on first start and after onPause, so openCamera opens the camera
		// rather than reconnecting.
		camera = openCamera(this.cameraId);
		if (camera == null) {
			// The camera is busy or missing: the screen closes.
			finish();
			return;
		}

		setCameraParameters();

		camera.startPreview();
		preview.setCamera(camera);
		IntentFilter intentFilter = new IntentFilter();
		// Registration comes after the early return, so a failed open leaves the receiver
		// unregistered.
		intentFilter.addAction("com.jtl.smartbox.shot");
		registerReceiver(refreshReceiver, intentFilter);
	}
}
