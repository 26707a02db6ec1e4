/*
 * Keeps a Bluetooth serial link to a paired device, turns the short text commands it receives into
 * actions on the phone, and sends text back over the same socket. readData reads socket input in
 * chunks, takes the last bracketed field of each chunk, maps it to a click type and posts it to
 * handler as message 3; handleCommand acts on those click types. Writes go through writeAsync,
 * which starts one worker thread at a time running writeData. The static running and connState
 * fields, together with closing, are the state shared between these paths: closeStreams resets
 * them, which also ends the read loop. onCreate sets up the sound pool, receiver and connection
 * request, and onDestroy tears them down.
 */
package com.android.jtl.bluetoothspp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.android.jtl.bluetoothspp.dialog.MessageDialog;
import com.android.jtl.bluetoothspp.function.CameraActivity;
import com.android.jtl.bluetoothspp.function.MediaRecorderActivity;
import com.android.jtl.bluetoothspp.internet.SalesRecord;
import com.android.jtl.bluetoothspp.internet.SalesTrackListener;
import com.android.jtl.bluetoothspp.internet.SalesTrackTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BtService extends Service implements SoundPool.OnLoadCompleteListener {
	/**
	 * Static, so it is shared across instances; closeStreams and onDestroy both clear it.
	 */
	public static boolean running = false;
	/**
	 * The well-known Bluetooth Serial Port Profile service UUID.
	 */
	static final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * -1 after closeStreams; connect and onCreate skip connecting when it is 2 or 3, and
	 * writeAsync only writes when it is 3.
	 */
	static int connState = -1;
	BluetoothAdapter bluetoothAdapter = null;
	BluetoothSocket btSocket = null;

	KeyguardManager keyguardManager;
	SensorManager sensorManager;
	SoundPool soundPool;

	String lastMessage;

	BluetoothDevice curBluetoothDevice;

	private List<String> deviceNameList;

	private OutputStream outStream = null;
	private InputStream inStream = null;

	private BtBinder binder = new BtBinder(this);

	/**
	 * Set by writeAsync before its worker starts and cleared at the end of writeData, even after a
	 * failure, so at most one write thread runs at a time.
	 */
	boolean writing = false;

	/**
	 * Set by closeStreams and onDestroy; the read loop in readData stops once it is true.
	 */
	boolean closing = false;
	private boolean receiverRegistered = false;

	boolean aclConnected = false;
	boolean handleAnswered = false;

	/**
	 * The stream that pauseAlarm pauses.
	 */
	int soundStreamId;
	int MODE_NORMAL = 0;
	int MODE_ALARM = 1;
	int MODE_HANDLE = 2;

	/**
	 * On a double click, handleCommand posts message 8 instead of 7 while this is MODE_ALARM.
	 */
	int mode = MODE_NORMAL;

	/**
	 * Built once by showCloseDialog and reused for every later show.
	 */
	private MessageDialog confirmDialog = null;

	boolean shakeListenerRegistered = false;

	Handler handler = new BtServiceHandler(this);

	int messageCount = 0;

	Runnable connectTask = new ConnectRunnable(this);
	
	SensorEventListener sensorListener = new ShakeSensorListener(this);

	private BroadcastReceiver receiver = new BtBroadcastReceiver(this);
	
	private SalesTrackListener salesTrackCallback = new SalesTrackCallback(this);

	/**
	 * clickType comes from readData's mapping: 0 for "0002", 1 for "0004" and 2 for "000C"; -1 and
	 * any other value do nothing.
	 */
	void handleCommand(int clickType) {

		Log.d("BtService", "runComm clickType = " + clickType);

		switch (clickType) {
		case 0:
			SharedPreferences sp = getSharedPreferences(DisplayMainActivity.prefsName, Context.MODE_PRIVATE);
			// 0 (also the default) opens or triggers the camera, 1 the media recorder; other
			// stored values do nothing.
			int funcType = sp.getInt(DisplayMainActivity.functionTypeKey, 0);
			switch(funcType){
			case 0:
				// When the camera screen is already in front, a broadcast asks it to shoot rather
				// than opening a second instance.
				if (isCameraOnTop()) {
					sendBroadcast(new Intent("com.jtl.smartbox.shot"));
				} else {
					Intent intent = new Intent(this, CameraActivity.class);
					// A Service context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			case 1:
				if (isMediaRecorderOnTop()) {
					sendBroadcast(new Intent("com.jtl.smartbox.mediaRecord"));
				} else {
					Intent intent = new Intent(this, MediaRecorderActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			}
			
			
			break;

		case 1:
			if (mode == MODE_ALARM) {
				// Removing the pending message before posting a new one means several double
				// clicks within 300 ms leave only one message queued.
				handler.removeMessages(8);
				handler.sendEmptyMessageDelayed(8, 300);
			} else {
				handler.removeMessages(7);
				handler.sendEmptyMessageDelayed(7, 300);
			}

			break;

		case 2:
			handler.sendEmptyMessage(10);
			break;

		default:
			break;
		}
	}

	/**
	 * Only starts loading the sound; playback follows in onLoadComplete, which posts message 13
	 * with the loaded sample id. Does nothing once onDestroy has set soundPool to null.
	 */
	final void playAlarm() {
		if (soundPool != null) {
			soundPool.load(this, R.raw.alarm, 1);
		}
	}

	final void pauseAlarm() {
		soundPool.pause(soundStreamId);
	}

	/**
	 * Loops until closing is set, so the calling thread stays busy for as long as the connection
	 * lasts.
	 */
	final void readData() {
		try {
			Log.d("BtService", "btSocket11==>" + btSocket);
			if (btSocket != null) {
				inStream = btSocket.getInputStream();
				// closeStreams() sets closing, so a pass after an error returns
				while (true) {
					try {
						while (!closing) {
							// Each read takes at most 1024 bytes, so a longer burst is split over
							// several reads and each chunk is parsed on its own.
							byte[] buffer = new byte[1024];
							// read is only called when bytes are already waiting, so the loop
							// keeps checking closing instead of waiting inside read.
							if (inStream.available() > 0) {
								int count = inStream.read(buffer);
								if (count > -1) {
									Log.d("BtService", ".................");
									// closeStreams can run on another thread while a read is in
									// progress, so closing is checked again before the data is
									// used.
									if (!closing) {
										Log.d("BtService", "count==>" + count);
										// Bytes are decoded with the platform default charset.
										lastMessage = new String(buffer, 0, count);
										Log.d("BtService", "receive str = " + lastMessage);
										Log.d("BtService", "receive str last [ index = "
												+ lastMessage.lastIndexOf("["));
										Log.d("BtService", "receive str last ] index ="
												+ lastMessage.lastIndexOf("]"));

										// Only the last bracketed field is used, e.g.
										// "[0x11][EWSPP][0002]" gives "0002". A read whose last '['
										// has no ']' after it yet is skipped.
										if (lastMessage.lastIndexOf("[") > -1
												&& lastMessage.lastIndexOf("]") > lastMessage.lastIndexOf("[")) {

											String comm = lastMessage.substring(
													lastMessage.lastIndexOf("[") + 1,
													lastMessage.lastIndexOf("]"));

											Log.d("BtService", "receive comm = " + comm);

											// Unknown fields stay at -1 but are still posted as
											// message 3.
											int clickType = -1;

											if (comm.equals("0002")) {
												Log.d("BtService", "get single click");
												clickType = 0;
											} else if (comm
													.equals("0004")) {
												Log.d("BtService", "get double click");
												clickType = 1;
											} else if (comm
													.equals("000C")) {
												Log.d("BtService", "get handle cmd");
												clickType = 2;
											} else {
												// A 17-character field also posts message 11, and
												// clickType stays -1.
												if (comm.length() == 17) {
													handler.sendEmptyMessage(11);
												}
											}

											Log.d("BtService", "clickState = " + clickType);
											Message hm = new Message();
											hm.arg1 = clickType;
											hm.what = 3;
											handler.sendMessage(hm);
										}
									} else {
										return;
									}
								}
							}
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("BtService", "readData error = " + e.toString());
						Log.d("BtService", "readDate closeStream");
						closeStreams();
					}
				}
			}
		} catch (Exception e) {
			Log.d("BtService", "readData error = " + e.toString());
			e.printStackTrace();
			// Reached when getInputStream itself fails, for example after the socket was closed.
			closeStreams();
		}
	}

	final void scheduleAlarm() {
		SharedPreferences sp = getSharedPreferences(DisplayMainActivity.prefsName, Context.MODE_PRIVATE);
		// Messages are on when the stored value is 0, which is also the default when nothing is
		// saved.
		boolean showMessage = sp.getInt(DisplayMainActivity.noTroubleKey, 0) == 0;
		if (showMessage) {
			handler.removeMessages(7);
			// Replaces any pending message 7 with one due in 1000 ms.
			handler.sendEmptyMessageDelayed(7,
					1000);
		}
	}

	/**
	 * closing is set before anything is closed so the read loop stops. Each stream and the socket
	 * are closed in their own try, so one failure does not skip the rest. A field is nulled only
	 * when its close succeeds, so a repeat call skips the ones already closed.
	 */
	final void closeStreams() {
		Log.d("BtService", "closeStream");
		running = false;
		closing = true;
		connState = -1;

		if (outStream != null) {
			try {
				outStream.close();
				outStream = null;
			} catch (Exception e) {
				Log.d("BtService", "closeStream outStream" + e.toString());
			}
		}

		if (inStream != null) {
			try {
				inStream.close();
				inStream = null;
			} catch (Exception e) {
				Log.d("BtService", "closeStream inStream" + e.toString());
			}
		}

		try {
			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
			}
		} catch (Exception e2) {
			Log.d("BtService", "closeStream btSocket" + e2.toString());
		}
	}

	final void showCloseDialog() {
		Log.d("BtService", "showWaringDialog dialog = " + confirmDialog);

		if (confirmDialog == null) {
			confirmDialog = new MessageDialog(getApplicationContext(),
					new BtDialogListener(this),
					R.string.alert_close_media_dialog_title,
					R.string.alert_close_media_dialog_msg, true);

			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.setOnDismissListener(new BtDismissListener(this));
			// The dialog is built on the application context, not an activity, so its window is
			// typed as a system alert to be shown from the service.
			confirmDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		confirmDialog.show();
	}
	
	/**
	 * Builds a record from the connected device's name and address and the stored phone model.
	 */
	final void uploadDeviceInfo(){
		Context ctx = getApplicationContext();
		// Skipped when there is no network. The task reports its result to salesTrackCallback.
		if(Util.isNetworkAvailable(ctx)){
			SalesRecord record = new SalesRecord();
			record.DeviceModel = Util.getConnectedDeviceName(ctx);
			record.MacAddress = Util.getConnectedDeviceAddress(ctx);
			record.Position = "shenzhen";
			record.ModileType = Util.getCurrentPhoneModel(ctx);
			SalesTrackTask task = new SalesTrackTask(record, salesTrackCallback);
			task.execute();
		}
	}

	public String getDeviceModel(Context context) {
		return Build.MODEL;
	}

	public void loadDeviceNames() {

		if (deviceNameList == null) {
			deviceNameList = new ArrayList<String>();
		}

		// Cleared before copying so repeated calls do not duplicate the names.
		deviceNameList.clear();

		for (String name : DeviceNames.deviceNames) {
			deviceNameList.add(name);
		}
	}
	
	/**
	 * Requests are dropped, not queued, while a write is running, when str is null or when
	 * connState is not 3.
	 */
	public void writeAsync(String str) {
		Log.d("BtService", "isWritting,connState " + writing + "," + connState);
		if (!writing && str != null && connState == 3) {
			writing = true;
			new Thread(new WriteDataRunnable(this, str, false)).start();
		}
	}
	
	public void stopAlarm() {
		handler.removeMessages(8);
		handler.sendEmptyMessage(8);
	}

	/**
	 * Runs on the worker thread started by writeAsync. A new output stream is taken from the
	 * socket on each call, and the text is encoded with the platform default charset.
	 */
	public void writeData(String str) {
		Log.d("BtService", "write connState = " + connState);
		try {
			if (btSocket != null) {
				outStream = btSocket.getOutputStream();
				byte[] bytes = str.getBytes();
				outStream.write(bytes);
			}
			// lastMessage is overwritten with a fixed prefix plus the sent text, and message 5 is
			// posted even when there is no socket.
			lastMessage = "\u4f20\u9001\u503c\uff1a" + str;
			handler.sendEmptyMessage(5);
		} catch (Exception e) {
			Log.d("BtService", "write Exception during write", e);
			closeStreams();
		}
		writing = false;
	}
	
	public int getConnState(){
		return connState;
	}

	@SuppressLint("NewApi")
	public List<BluetoothDevice> findBondedDevices() {

		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> bondedDevices = bluetoothAdapter
					.getBondedDevices();
			for (BluetoothDevice bondDevice : bondedDevices) {
				Log.d("BtService", "getBondBtInfo  bond device name = "
						+ bondDevice.getName() + ",device.getAddress() = "
						+ bondDevice.getAddress() + ",device.getBondState = "
						+ bondDevice.getBondState());
				
				if (Util.isValidDevice(bondDevice.getName())) {
					devices.add(bondDevice);
					if(curBluetoothDevice == null ){
						Log.d("BtService",
								"getBondedBtInfo set curBluetoothDevice = "
										+ bondDevice.getName());
						curBluetoothDevice = bondDevice;
					}
				}
			}
		}

		return devices;
	}

	/**
	 * Refreshes the bonded devices first so curBluetoothDevice can be chosen. It then posts
	 * message 1 right away, replacing a pending one, unless connState is 2 or 3 or there is no
	 * device or adapter.
	 */
	public void connect() {
		Log.d("BtService", "connect");
		int state = -1;
		if (bluetoothAdapter != null) {
			findBondedDevices();
			state = connState;

			if (curBluetoothDevice != null && state != 3
					&& state != 2) {

				Log.d("BtService", "connect connState = " + connState
						+ ",curBluetoothDevice=" + curBluetoothDevice.getName());

				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 0);
			}
		}
	}
	
	public String getCommandHeader(){
		SharedPreferences sp = getSharedPreferences(DisplayMainActivity.prefsName, Context.MODE_PRIVATE);
		// A stored value of 0 (the default) gives the header ending in [0006]; any other value
		// gives the one ending in [0007].
		boolean is10s = sp.getInt(DisplayMainActivity.noTroubleKey, 0) == 0;
		return is10s ? "[0x11][EWSPP][0006]" : "[0x11][EWSPP][0007]";
	}

	public boolean isCameraOnTop() {
		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the top activity of the most recent task with the target class name. The
		// list is empty while the app has no task of its own.
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		String className = tasks.get(0).topActivity
				.getClassName();
		if (className.equals(CameraActivity.class.getName())) {
			return true;
		}
		return false;

	}
	
	/**
	 * Same check as isCameraOnTop, against the media recorder activity.
	 */
	public boolean isMediaRecorderOnTop(){
		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		String className = tasks.get(0).topActivity
				.getClassName();
		if (className.equals(MediaRecorderActivity.class.getName())) {
			return true;
		}
		return false;

	}
	
	public void dismissDialog(){
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs as a foreground service under notification id 1.
		startForeground(1, new Notification());

		Log.d("BtService", "onCreate");

		loadDeviceNames();

		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (soundPool == null) {
			soundPool = new SoundPool(16, AudioManager.STREAM_ALARM, 0);
			soundPool.setOnLoadCompleteListener(this);
		}

		// The flag blocks a second registration; onDestroy clears it when it unregisters.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(receiver, filter);
			receiverRegistered = true;
		}

		// Only asks for a connection when connState is neither 2 nor 3; stopAlarm then posts
		// message 8 right away.
		if (connState != 3
				&& connState != 2) {
			connect();
			stopAlarm();
		}
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		}

		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}

		if(!Util.isSalesTrackCompleted(getApplicationContext())){
			handler.removeMessages(12);
			// 600000 ms is 10 minutes; the delay is only scheduled while the sales record is not
			// yet marked complete.
			handler.sendEmptyMessageDelayed(12, 600000L);
			Util.setCurrentPhoneModel(getApplicationContext(), getDeviceModel(getApplicationContext()));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("BtService", "onDestroy");
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		try {
			Intent intent = new Intent("disconnected");
			if(Util.isHoneycombMr1OrLater()){
				// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 (Honeycomb MR1) onward, so it
				// is only set there, letting stopped apps receive the broadcast.
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		closing = true;
		running = false;
		connState = -1;

		Log.d("BtService", "onDestroy closeStream");
		closeStreams();

		if (receiverRegistered) {
			// Cleared before unregistering, so a failed unregister is not retried later.
			receiverRegistered = false;
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				Log.d("BtService", "unregisterReceiver fail e=" + e.toString());
			}
		}

		keyguardManager = null;
		sensorManager = null;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		Message msgPlay = handler.obtainMessage(13);
		msgPlay.arg1 = sampleId;
		handler.sendMessage(msgPlay);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("BtService", "onStart");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}
}
