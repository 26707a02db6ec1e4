/*
 * Radar-style search control that draws a dark fill, a sweep bitmap that rotates while searching,
 * a fixed ring bitmap and a centre button bitmap. A tap inside the centre button either asks the
 * ConnectionCallback to enable Bluetooth or toggles searching and reports the new state. Searching
 * drives the animation: onDraw rotates the sweep 3 degrees per frame and invalidates itself until
 * searching stops. boxFound, set by setFoundState, swaps the centre bitmap and makes taps ignored
 * until setNormalState. recycleBitmaps frees all three bitmaps, so no drawing or tap may follow
 * it.
 */
package com.android.jtl.bluetoothspp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SearchDevicesView extends RelativeLayout {

	private Bitmap bgBitmap;
	private Bitmap clickBitmap;
	private Bitmap searchBitmap;
	/**
	 * Degrees, increased by 3 on every frame drawn while searching and not reset when searching
	 * stops, so the sweep resumes at its last angle.
	 */
	private float rotation = 0.0f;
	private Context context;
	private boolean searching = false;
	private TextView hintText;
	private boolean boxFound = false;
	private ConnectionCallback callback;

	public SearchDevicesView(Context context) {
		super(context);
		setupViews(context);
	}

	public SearchDevicesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews(context);
	}

	public SearchDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
		
	}
	
	private void setupViews(Context context) {
		this.context = context;
		loadBitmaps();
		hintText = new TextView(context);
		hintText.setText(getResources().getString(R.string.search_click_to_search));
		hintText.setTextSize(20);
	}
	
	/**
	 * Ignored once a box is found. Inside the center bitmap, a callback reporting Bluetooth off is
	 * asked to enable it; otherwise searching toggles and the new state goes to the callback.
	 */
	private void handleActionDown(MotionEvent event) {
		Log.d("SearchDevicesView", "handleActionDownEvenet");
		if(boxFound) {
			return;
		}
		// A rectangle the size of clickBitmap, centred on the view; for example, a 400x400 view
		// with a 100x100 bitmap gives 150 to 250 on both axes, using integer division.
		RectF btnRect = new RectF(getWidth()/2 - clickBitmap.getWidth()/2,
				getHeight()/2 - clickBitmap.getHeight()/2,
				getWidth()/2 + clickBitmap.getWidth()/2,
				getHeight()/2 + clickBitmap.getHeight()/2);
		if(btnRect.contains(event.getX(), event.getY())) {
			// When the callback reports Bluetooth off, the tap only asks to enable it and
			// searching stays unchanged.
			if(callback != null && !callback.isBluetoothEnabled()) {
				callback.enableBluetooth();
			} else {
				if (!isSearching()) {
					setSearching(true);
				} else {
					setSearching(false);
				}
				if(callback!= null) {
					callback.onSearchChanged(searching);
				}
			}
			
		}
	}
	
	private void loadBitmaps() {
		if(bgBitmap == null) {
			bgBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.gplus_search_bg));
		}
		if(clickBitmap == null) {
			clickBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.locus_round_click));
		}
		if(searchBitmap == null) {
			searchBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.gplus_search_args));
		}
		
	}

	public boolean isSearching() {

		Log.d("SearchDevicesView","isSearching  = "+searching);
		return searching;

	}

	public void pauseSearch() {
		Log.d("SearchDevicesView","pauseSearch");
		if (isSearching()) {
			setSearching(false);
		}
	}
	
	public void setFoundState() {
		boxFound = true;
		if(clickBitmap != null) {
			clickBitmap.recycle();
			// The old bitmap is recycled before it is replaced; if recycleBitmaps already set it
			// to null, no new bitmap is loaded.
			clickBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.samrtbox_find_normal));
		}
		invalidate();
	}
	
	public void setNormalState() {
		boxFound = false;
		if(clickBitmap != null) {
			clickBitmap.recycle();
			// Restores the bitmap that loadBitmaps first loaded.
			clickBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.locus_round_click));
		}
		invalidate();
	}
	
	public void recycleBitmaps() {
		// Frees the native pixel memory; DeviceScanActivity calls this in onDestroy, after which
		// the view must not draw.
		if(!clickBitmap.isRecycled()) {
			clickBitmap.recycle();
			clickBitmap = null;
		}
		if(!searchBitmap.isRecycled()) {
			searchBitmap.recycle();
			searchBitmap = null;
		}
		if(!bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			bgBitmap = null;
		}
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// An opaque fill covers the whole previous frame before anything else is drawn.
		canvas.drawARGB(255, 41, 44, 49);

		
		// save and restore confine the rotation to the sweep bitmap; the ring and centre drawn
		// after restore stay upright.
		canvas.save();
		if(searching) {
			canvas.rotate(rotation, getWidth()/2, getHeight()/2);
			canvas.drawBitmap(searchBitmap, getWidth()/2 - searchBitmap.getWidth()/2,  getHeight()/2-searchBitmap.getHeight()/2, null);
			
			rotation +=3;
		}
		canvas.restore();
		canvas.drawBitmap(bgBitmap, getWidth()/2 - bgBitmap.getWidth()/2,  getHeight()/2-bgBitmap.getHeight()/2, null);
		canvas.drawBitmap(clickBitmap, getWidth()/2 - clickBitmap.getWidth()/2,  getHeight()/2-clickBitmap.getHeight()/2, null);
		// keep redrawing while searching to animate the rotation
		if(searching) {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		switch (event.getAction()) {

		// Returning true on ACTION_DOWN is what delivers the rest of the gesture to this view; the
		// toggle happens on the press, not on release.
		case MotionEvent.ACTION_DOWN:
			handleActionDown(event);
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			consumed = true;
			break;
		case MotionEvent.ACTION_UP:
			consumed = true;
			break;
		default:

			break;
		}
		if (!consumed) {
			// Actions not listed above, such as ACTION_CANCEL, get the RelativeLayout default.
			consumed = super.onTouchEvent(event);
		}

		return consumed;
	}
	
	public void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}

	/**
	 * Only sets the flag and redraws; the callback is told only by handleActionDown, so
	 * pauseSearch and onPause do not report to it.
	 */
	public void setSearching(boolean isSearching) {
		Log.d("SearchDevicesView","setSearching isSearching= "+isSearching);
		this.searching = isSearching;
		invalidate();
	}

}
