/*
 * Scan screen that hosts SearchDevicesView, keeps BtService started and bound while visible,
 * listens for connection broadcasts and for BluetoothDevice.ACTION_FOUND, and walks the user
 * through two help hints. Event handling is passed to helper objects built with this activity
 * (handler, callback, service connection, receiver, dialog and gesture listeners); the
 * package-private fields and final methods are reachable from them. onCreate finds views, queues a
 * scan through restartScan and registers the receiver; onStart starts and binds the service and
 * onStop unbinds it; onDestroy unregisters the receiver and frees the search bitmaps.
 */
package com.android.jtl.bluetoothspp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jtl.bluetoothspp.dialog.AlertPopupWindow;
import com.android.jtl.bluetoothspp.dialog.MessageDialog;

public class DeviceScanActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	private static final String TAG = "DeviceScanActivity";
	/**
	 * Nulled in onStop after unbinding, so any use of it has to check for null first.
	 */
	BtService btService;
	boolean started = false;
	AlertPopupWindow popup;
	SearchDevicesView searchView;
	private TextView searchHint;
	private ImageView searchButton;
	Handler handler = new ScanHandler(this);
	TextView connStateText;
	ImageView connStateImage;
	TextView helpOne;
	TextView helpTwo;
	private GestureDetector gestureDetector;
	private ConnectionCallback searchCallback = new ScanCallback(this);
	private ServiceConnection serviceConnection = new ScanServiceConnection(
			this);
	private View.OnClickListener clickListener = new ScanDialogClickListener(
			this);

	BluetoothAdapter bluetoothAdapter;

	/**
	 * Removing a pending message 1 before sending a new one means repeated calls leave only one
	 * queued message for ScanHandler.
	 */
	final void restartScan() {
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	private final BroadcastReceiver receiver = new ScanReceiver(this);

	/**
	 * Dims the whole window to 30% alpha before showing the popup; nothing in this method puts the
	 * alpha back. The popup and its dismiss listener are created once, on first use.
	 */
	final void showPopup() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.3f;
		getWindow().setAttributes(lp);
		if (popup == null) {
			popup = new AlertPopupWindow(this, clickListener);
			popup.setOnDismissListener(new MenuDismissListener(this));
		}
		if (popup != null && !popup.isShowing()) {
			popup.showAtLocation((View) findViewById(R.id.devicescanlayout),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * Runs on the back key; the search is paused so the sweep stops while the dialog is up, and
	 * the dialog's choices go to DeviceScanDialogListener.
	 */
	private void confirmExit() {
		final MessageDialog exitConfirmDialog = new MessageDialog(this,
				new DeviceScanDialogListener(this), R.string.exit_title,
				R.string.exit_msg, false);
		exitConfirmDialog.setCanceledOnTouchOutside(true);
		exitConfirmDialog.show();
		
		if(searchView != null){
			searchView.pauseSearch();
		}
		
	}

	/**
	 * setFoundState swaps the centre bitmap and makes SearchDevicesView ignore taps until
	 * showSearchUi restores the normal state.
	 */
	public void hideSearchUi() {
		
		if (searchView != null) {
			searchView.setFoundState();
		}
		if (searchHint != null) {
			searchHint.setVisibility(View.INVISIBLE);
		}
		
		if(popup !=null && popup.isShowing()){
			popup.dismiss();
		}
	}

	/**
	 * Undoes hideSearchUi for the search view and hint only; the popup is left as it is.
	 */
	public void showSearchUi() {
		
		if (searchView != null) {
			searchView.setNormalState();
		}
		if (searchHint != null) {
			searchHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 coming back with RESULT_CANCELED closes this screen.
		if (requestCode == 1) {
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}
		}
		// Every other request code, and code 1 with any other result, goes to the default
		// handling.
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		int id = v.getId();
		switch (id) {
		case R.id.scan_help_two:
			if (!Util.isDisplayHelp(this)) {
				helpTwo.setVisibility(View.INVISIBLE);
			}
			// falls through: tapping the second hint also opens the control screen
		case R.id.search_action_bar_btn:
			Log.d(TAG, "action_bar_btn  click");
			// On the fall-through path this repeats the hide above; on a direct button tap it also
			// clears the second hint.
			if (!Util.isDisplayHelp(this)) {
				helpTwo.setVisibility(View.INVISIBLE);
			}
			intent = new Intent(this, DisplayMainActivity.class);
			startActivity(intent);
			break;

		case R.id.scan_help_one:
			// The first hint advances to the second; both change only while Util.isDisplayHelp
			// returns false.
			if (!Util.isDisplayHelp(this)) {
				helpOne.setVisibility(View.INVISIBLE);
				helpTwo.setVisibility(View.VISIBLE);
			}

			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.searchlayout);
		// Touches on searchView are sent through onTouch into this detector.
		gestureDetector = new GestureDetector(new DeviceScanGestureListener(this));
		// no background for the activity
		getWindow().setBackgroundDrawable(null);
		searchView = (SearchDevicesView) findViewById(R.id.search_device_view);
		// A RelativeLayout is a ViewGroup, which skips onDraw by default; without this the radar
		// drawing would never run.
		searchView.setWillNotDraw(false);
		searchView.setCallback(searchCallback);
		searchView.setOnTouchListener(this);
		searchHint = (TextView) findViewById(R.id.search_click_to_search);
		searchButton = (ImageView) findViewById(R.id.search_action_bar_btn);
		searchButton.setOnClickListener(this);
		connStateText = (TextView) findViewById(R.id.scan_activity_conn_state_text);
		connStateImage = (ImageView) findViewById(R.id.scan_activity_conn_state_img);
		helpOne = (TextView) findViewById(R.id.scan_help_one);
		helpOne.setOnClickListener(this);
		helpTwo = (TextView) findViewById(R.id.scan_help_two);
		helpTwo.setOnClickListener(this);
		if (!Util.isDisplayHelp(this)) {
			helpOne.setVisibility(View.VISIBLE);
		}

		// Get Bluetooth Adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Queues message 1 for ScanHandler as soon as the screen is built.
		restartScan();

		// Register Broadcast Receiver
		IntentFilter filter = new IntentFilter();
		// These action strings must match the ones the broadcaster sends; DisplayMainActivity
		// registers the same three.
		filter.addAction("connect_succed");
		filter.addAction("disconnected");
		filter.addAction("connecting");
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		registerReceiver(receiver, filter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Paired with the registration in onCreate.
		unregisterReceiver(receiver);
		searchView.recycleBitmaps();
		// Later calls such as onPause and confirmExit check searchView for null.
		searchView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back opens the exit confirmation; the method returns false for every key.
			confirmExit();
			break;
		}
		return false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (searchView != null) {
			// Stops the sweep animation while the screen is not in front; unlike a tap, this does
			// not notify the callback.
			searchView.setSearching(false);
		}
		
		if(popup != null && popup.isShowing()){
			popup.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume isConnSucced = "+BtService.running);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Launch BT Service
		Intent intent = new Intent(this, BtService.class);
		// Starting the service as well as binding it keeps it running after onStop unbinds.
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		unbindService(serviceConnection);
		btService = null;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Log.d(TAG, "onTouch");
		// When the detector returns true, SearchDevicesView's own onTouchEvent, which handles taps
		// on the centre button, is not called for that event.
		return gestureDetector.onTouchEvent(event);

	}

}
