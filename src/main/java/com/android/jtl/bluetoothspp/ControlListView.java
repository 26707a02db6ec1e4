/*
 * A list row that inflates control_list_view into this RelativeLayout and exposes setters for its
 * icon, its indicator icon and its name label. Each setter does nothing if findViewById found no
 * view for it.
 */
package com.android.jtl.bluetoothspp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ControlListView extends RelativeLayout {

	private ImageView icon;
	private ImageView indicateIcon;
	private TextView nameText;
	public ControlListView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(R.layout.control_list_view,this, true);
		icon = (ImageView) v.findViewById(R.id.control_list_view_icon);
		indicateIcon = (ImageView) v.findViewById(R.id.control_list_view_indicate);
		nameText = (TextView) v.findViewById(R.id.control_list_view_name);
	}
	
	public void setIcon(int resId) {
		if(icon != null) {
			icon.setImageResource(resId);
		}
	}
	
	/**
	 * DisplayMainActivity passes the expand-open or expand-close drawable here to show whether its
	 * help section is open.
	 */
	public void setIndicateIcon(int resId) {
		if(indicateIcon != null) {
			indicateIcon.setImageResource(resId);
		}
	}
	
	public void setName(String name) {
		if(nameText != null) {
			nameText.setText(name);
		}
	}
}
