/*
 * Inflates a row holding a camera and a video icon with their labels, and highlights whichever of
 * the two is stored in shared preferences. refreshSelection reads the int under
 * DisplayMainActivity.functionTypeKey from the DisplayMainActivity.prefsName file, so any code
 * that writes that key must call refreshSelection afterwards to update the highlight. The icon,
 * background and name setters act only on the camera pair.
 */
package com.android.jtl.bluetoothspp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ControlFunctionView extends LinearLayout {

	/**
	 * Kept so that refreshSelection can read preferences and resources long after construction.
	 */
	private Context context;
	private ImageView cameraIcon;
	private TextView cameraText;
	private ImageView videoIcon;
	private TextView videoText;
	public ControlFunctionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(R.layout.control_select_funtion, this, true);
		cameraIcon = (ImageView) v.findViewById(R.id.control_function_camera_icon);
		cameraText = (TextView) v.findViewById(R.id.control_function_camera_text);
		videoIcon = (ImageView) v.findViewById(R.id.control_function_video_icon);
		videoText = (TextView) v.findViewById(R.id.control_function_video_text);
		// Runs only after all four views are looked up, because refreshSelection uses them without
		// null checks.
		refreshSelection();
	}
	
	public void refreshSelection() {
		SharedPreferences prefs = context.getSharedPreferences(DisplayMainActivity.prefsName, Context.MODE_PRIVATE);
		// A missing key defaults to 0, so a fresh install shows camera selected; any value other
		// than 0 or 1 matches no case and leaves the views as they are.
		int func = prefs.getInt(DisplayMainActivity.functionTypeKey, 0);
		// 0 = camera, 1 = video
		switch(func){
		case 0:
			cameraText.setTextColor(context.getResources().getColor(R.color.function_select_text_color));
			cameraIcon.setImageResource(R.drawable.camera_select);
			// Clearing the other icon's background and resetting its image and text colour keeps
			// exactly one of the pair highlighted after switching.
			videoIcon.setBackgroundDrawable(null);
			videoIcon.setImageResource(R.drawable.video);
			videoText.setTextColor(context.getResources().getColor(R.color.white));
			break;
		case 1:
			videoText.setTextColor(context.getResources().getColor(R.color.function_select_text_color));
			videoIcon.setImageResource(R.drawable.video_select);
			cameraIcon.setBackgroundDrawable(null);
			cameraText.setTextColor(context.getResources().getColor(R.color.white));
			cameraIcon.setImageResource(R.drawable.camera);
			break;
		}
	}
	/**
	 * Changes only the camera icon; the null check skips the call when the layout has no view with
	 * that id.
	 */
	public void setIcon(int resId) {
		if(cameraIcon != null) {
			cameraIcon.setImageResource(resId);
		}
	}
	public void setIconBackground(int resId) {
		if(cameraIcon != null) {
			cameraIcon.setBackgroundResource(resId);
		}
	}
	public void setName(String name) {
		if(cameraText != null) {
			cameraText.setText(name);
		}
	}
}
