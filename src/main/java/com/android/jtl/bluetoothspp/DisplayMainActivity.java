/*
 * Control screen for a connected box: the user picks a camera or video function, switches the
 * phone's flashlight, sends a find-box command through BtService, checks for box software updates
 * and sets a no-trouble option. Settings pass through saveSetting and loadSetting on the prefsName
 * file; the key names are public statics, so ControlFunctionView reads the same values. Like the
 * scan screen, it starts and binds BtService in onStart, unbinds in onStop only while btBound is
 * set, and registers for the connection broadcasts in onCreate. Helper objects built with this
 * activity handle the receiver, handler, service connection, long click, checkbox and
 * version-check callbacks.
 */
package com.android.jtl.bluetoothspp;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.jtl.bluetoothspp.dialog.MessageDialog;
import com.android.jtl.bluetoothspp.internet.VersionCheckListener;
import com.android.jtl.bluetoothspp.internet.VersionCheckTask;

public class DisplayMainActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	private static final String TAG = "DisplayMainActivity";
	
	private ControlFunctionView functionView;
	private ControlListView listHelp;
	private LinearLayout updateArea;
	private ImageView backButton;
	private ImageView flashIcon;
	private ImageView controlBoxIcon;
	private ImageView cameraIcon;
	private ImageView videoIcon;
	private CheckBox noTroubleSwitch;
	private TextView helpThree;
	private TextView demoButton;
	private Dialog dialog;
	private TextView versionText;
	/**
	 * Whether the update area and demo button are shown; it starts false, so the help section
	 * opens collapsed.
	 */
	private boolean helpExpanded = false;
	ImageView connStateIcon;
	BluetoothAdapter bluetoothAdapter;
	BtService btService;
	/**
	 * Guards unbindService in onStop, which throws IllegalArgumentException for a connection that
	 * is not bound.
	 */
	boolean btBound = false;
	/**
	 * Read in onTouch: only when it is true does releasing the box icon send the command and stop
	 * the alarm.
	 */
	boolean boxLongClicked = false;
	/**
	 * Tracks the flash state; the camera is held only while the torch is on.
	 */
	private boolean torchOn = false;
	
	/**
	 * These three names are shared with ControlFunctionView; renaming one would leave stored
	 * values unread.
	 */
	public static String noTroubleKey = "no_proble_checked";
    public static String prefsName = "bt_settings";
    public static String functionTypeKey = "function_type";
    String updateUrl;
    private Camera camera;
	private BroadcastReceiver receiver = new DisplayMainReceiver(this);
	private Handler handler = new DisplayMainHandler(this);
	private VersionCheckListener updateCallback = new DisplayMainVersionCallback(this);
	private ServiceConnection serviceConnection = new DisplayMainServiceConnection(this);
	
	/**
	 * Does nothing when no service is bound, so a command sent before the binding completes is
	 * dropped.
	 */
	final void sendCommand(String command) {
		if(btService != null) {
			btService.writeAsync(command);
		}
	}

	final void prepareStart() {
		
	}

	private void initViews(){
		
		updateArea = (LinearLayout) findViewById(R.id.help_list_software_update_area);
		updateArea.setOnClickListener(this);
		versionText = (TextView) findViewById(R.id.help_list_update_current_version);
		demoButton = (TextView)findViewById(R.id.display_main_demonstrate_app);
		demoButton.setOnClickListener(this);
		functionView = (ControlFunctionView) findViewById(R.id.set_control_style);
		listHelp = (ControlListView) findViewById(R.id.anti_lost_help);
		// On the first call helpExpanded is false, so this takes the collapsed branch; onClick
		// repeats the same two branches.
		if (!helpExpanded) {
			listHelp.setIndicateIcon(R.drawable.drawable_expand_close);
			updateArea.setVisibility(View.GONE);
			demoButton.setVisibility(View.GONE);
		} else {
			listHelp.setIndicateIcon(R.drawable.drawable_expand_open);
			updateArea.setVisibility(View.VISIBLE);
			demoButton.setVisibility(View.VISIBLE);
		}
		listHelp.setOnClickListener(this);
		
		backButton = (ImageView)findViewById(R.id.control_back_btn);
		backButton.setOnClickListener(this);
		flashIcon = (ImageView)findViewById(R.id.lintern_icon);
		flashIcon.setOnClickListener(this);
		helpThree = (TextView) findViewById(R.id.main_help_three);
		if (!Util.isDisplayHelp(this)) {
			helpThree.setVisibility(View.VISIBLE);
		}
		helpThree.setOnClickListener(this);
		controlBoxIcon = (ImageView) findViewById(R.id.control_box_icon);
		controlBoxIcon.setOnClickListener(this);
		controlBoxIcon.setOnTouchListener(this);
		controlBoxIcon.setOnLongClickListener(new DisplayMainLongClickListener(this));
		// These ids belong to the layout ControlFunctionView inflates into itself, so the
		// activity's findViewById reaches them and their clicks are handled in this class's
		// onClick.
		cameraIcon = (ImageView)findViewById(R.id.control_function_camera_icon);
		cameraIcon.setOnClickListener(this);
		videoIcon = (ImageView)findViewById(R.id.control_function_video_icon);
		videoIcon.setOnClickListener(this);
		connStateIcon = (ImageView) findViewById(R.id.control_conn_state_icon);
		noTroubleSwitch = (CheckBox) findViewById(R.id.no_trouble_switch_box);
		// A stored 1 means checked and a missing key reads as 0, unchecked; the listener is
		// attached only after setChecked, so loading the value does not fire it.
		noTroubleSwitch.setChecked(loadSetting(noTroubleKey, 0) == 1);
		noTroubleSwitch.setOnCheckedChangeListener(new DisplayMainCheckedListener(this));
		versionText.setText(getVersionName());
	}
	/**
	 * Can be called with no dialog or with a dialog already closed; onPause and onDestroy both use
	 * it.
	 */
	final void dismissDialog() {
		Log.d(TAG,"closeBondBtDialog");
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		
	}
   /**
    * Built with the application context, so it needs the system-alert window type to show at all.
    * It is kept in the dialog field, so dismissDialog() closes it.
    */
   final void showUpdateDialog() {
		Log.d(TAG,"showWaringDialog dialog = "+dialog);
		dialog = new MessageDialog(getApplicationContext(),
				new DisplayMainUpdateListener(this),R.string.update_version_dialog_title ,
				R.string.update_version_dialog_msg,false);
		dialog.setCanceledOnTouchOutside(true);
		// Each call replaces the dialog field with a new dialog.
		dialog.setOnDismissListener(new DisplayMainDismissListener(this));
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		
	}

	final void requestVersionCheck() {
		// As in the scan screen, a pending message 3 is replaced so only one version check is
		// queued for DisplayMainHandler.
		handler.removeMessages(3);
		handler.sendEmptyMessage(3);
		
		
	}
	
	public int getVersionCode() {
		// Falls back to 1 if the package lookup fails.
		int versionCode = 1;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Log.d(TAG,"versionCode = "+versionCode);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return versionCode;
		
	}
	public void saveSetting(String key,int value){
		SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // method returns.
        editor.commit();
	}
    public int loadSetting(String key,int defValue){
    	SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	return settings.getInt(key, defValue);
    }
	public String getVersionName() {
		String versionName;
		try {
			versionName =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception exception) {
			exception.printStackTrace();
			// Uses the R.string.version_name resource if the package lookup fails.
			versionName = getString(R.string.version_name);
		}
		return versionName;
	}
	
	public void toggleTorch() {
	
		if(camera == null) {
			// Opened only on first use or after a previous turn-off released it.
			camera = Camera.open();
		}
		Camera.Parameters params = camera.getParameters();
		if(!torchOn) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			flashIcon.setImageResource(R.drawable.ligtern_on);
			torchOn = true;
		} else {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			flashIcon.setImageResource(R.drawable.ligtern_off);
			torchOn = false;
			// The camera is released and nulled here, so the setParameters check below runs only
			// on turn-on and the OFF parameters are never applied.
			camera.release();
			camera = null;
		}
		if(camera != null) {
			camera.setParameters(params);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.control_back_btn:
			finish();
			break;
		case R.id.main_help_three:
			if (!Util.isDisplayHelp(this)) {
				helpThree.setVisibility(View.GONE);
				// Tapping the third hint hides it and records the help as shown, so it stays
				// hidden on later launches.
				Util.setDisplayHelp(this, true);
			}
			break;

		case R.id.lintern_icon:
			toggleTorch();
			break;
		case R.id.control_function_camera_icon:
			Log.d(TAG,"camera click");
			// 0 means camera and 1 means video, as read by refreshSelection; the view does not
			// watch preferences, so it is refreshed by hand.
			saveSetting(functionTypeKey, 0);
			functionView.refreshSelection();
			break;
		case R.id.control_function_video_icon:
			Log.d(TAG,"video click");
			saveSetting(functionTypeKey, 1);
			functionView.refreshSelection();
			break;
		case R.id.help_list_software_update_area:
			Log.d(TAG,"update version click");
			String boxModuleName = Util.getConnectedDeviceName(this);
			// An empty name means no connected box; the user gets the no-new-version toast and no
			// check starts.
			if(boxModuleName.equals("")){
				Toast.makeText(this, R.string.update_version_dialog_no_new_version_toast,Toast.LENGTH_SHORT).show();
			}else{
				// The result arrives through updateCallback, not through a return value.
				VersionCheckTask task = new VersionCheckTask(boxModuleName,updateCallback);
				task.execute();
			}
			break;
		case R.id.anti_lost_help:
			// Flips the state and then applies the same visibility rules as initViews.
			helpExpanded= !helpExpanded;
			if (!helpExpanded) {
				listHelp.setIndicateIcon(R.drawable.drawable_expand_close);
				updateArea.setVisibility(View.GONE);
				demoButton.setVisibility(View.GONE);
			} else {
				listHelp.setIndicateIcon(R.drawable.drawable_expand_open);
				updateArea.setVisibility(View.VISIBLE);
				demoButton.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.display_main_demonstrate_app:
			// Clearing the help flag makes the hints show again; the scan screen is started and
			// this one finishes.
			Util.setDisplayHelp(this, false);
			Intent in = new Intent(this, DeviceScanActivity.class);
			startActivity(in);
			finish();
			break;
		default:
			break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
		setContentView(R.layout.controllayout);
		// Get Bluetooth Adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		initViews();
		requestVersionCheck();
		// Register Broadcast Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("connect_succed");
		filter.addAction("disconnected");
		filter.addAction("connecting");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy");
		super.onDestroy();
		dismissDialog();
		// Cleared after dismissing, so a later dismissDialog call finds nothing to close.
		dialog = null;
		// A torch left on lets its camera go with the screen.
		if (camera != null) {
			camera.release();
			camera = null;
		}
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch keeps onDestroy from crashing.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		Log.d(TAG,"onPause");
		super.onPause();
		//close the dialog 
		dismissDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onResume mBtService = "+btService);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Launch BT Service
		Intent intent = new Intent(this, BtService.class);
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);	
		prepareStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();
		
		// Unbinds only if the connection recorded a successful bind.
		if(btBound){
			unbindService(serviceConnection);
			btBound = false;
		}    

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch event.action =" + event.getAction());
		int id = v.getId();
		switch (id) {
		case R.id.control_box_icon:
			// Touching the box icon dismisses the third hint the same way tapping it does.
			if (!Util.isDisplayHelp(this)) {
				helpThree.setVisibility(View.GONE);
				Util.setDisplayHelp(this, true);
			}
			Log.d(TAG, "find box up");
			int motionEvent = event.getAction();
			// Sends one command per press, only on ACTION_UP and only after a long click.
			if(boxLongClicked && motionEvent == MotionEvent.ACTION_UP){
				Log.d(TAG, "send find box up cmd");
				sendCommand("[0x11][EWSPP][000A]");
				if(btService!=null){
					btService.stopAlarm();
				}
			}
			break;
		}
		// Returning false lets the view's own handling run, so the click and long-click listeners
		// still fire.
		return false;
	}

}
