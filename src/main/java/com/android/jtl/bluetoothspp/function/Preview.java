/*
 * Hosts a camera preview SurfaceView as its only child, filling the whole view, and can draw a
 * white frame around the screen while a picture is captured. setCamera or setPreviewCamera
 * supplies the camera and its supported sizes; each measure pass picks the preview size closest to
 * the view's shape, and the surface callbacks apply that size and start or stop preview. The child
 * surface comes from the context-only constructor or, for XML inflation, from onFinishInflate.
 */
package com.android.jtl.bluetoothspp.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

public class Preview extends ViewGroup implements SurfaceHolder.Callback {

    private final String tag = "Preview";
    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Chosen in onMeasure from supportedSizes; stays null until a measure pass runs after a camera
     * is set.
     */
    Camera.Size previewSize;
    List<Camera.Size> supportedSizes;
    int cameraId = 0;
    private boolean showBorder = false;

    /**
     * Creates the preview surface here because onFinishInflate runs only for inflated views.
     */
    Preview(Context context) {
        super(context);
        this.surfaceView = new SurfaceView(context);
        addView(this.surfaceView);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public Preview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Preview(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Picks the size whose height is nearest the view's shorter side, first among sizes within
     * 0.001 of the view's width/height ratio, otherwise among all. A view taller than wide has a
     * ratio below 1, so for a 1080x1920 view (0.5625) a 1920x1080 size misses the first pass and
     * the fallback takes the height closest to 1080.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size optimalSize = null;
        double requestRatio = (double) width / height;
        if (sizes != null) {
            int requestHeight = Math.min(width, height);
            double minRatio = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (!(Math.abs(ratio - requestRatio) > 0.001) && Math.abs((double) size.height - requestHeight) < minRatio) {
                    optimalSize = size;
                    minRatio = Math.abs((double) size.height - requestHeight);
                }
            }

            if (optimalSize == null) {
                minRatio = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs((double) size.height - requestHeight) < minRatio) {
                        optimalSize = size;
                        minRatio = Math.abs((double) size.height - requestHeight);
                    }
                }
            }
            Log.d(tag, "getOptimalPreviewSize optimalSize.height = " + optimalSize.height + " optimalSize.width = " + optimalSize.width);
        }

        return optimalSize;
    }

    /**
     * Draws four 20-pixel white lines along the edges of a display-sized rectangle, not the view's
     * bounds.
     */
    private void drawBorder(Canvas canvas) {
        try {
            Rect rect = new Rect(0, 0, getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(20);//设置画笔宽度
            canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);//左竖线
            canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);//上横线
            canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);//下横线
            canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);//右竖线
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the camera preview to this surface and applies the size from the last measure; a
     * positive rotation is also set as display orientation. If previewSize is still null, the
     * exception is caught and printed.
     */
    public void setPreviewCamera(Camera camera, int rotation, int cameraId) {
        this.cameraId = cameraId;
        setCamera(camera);
        try {
            camera.setPreviewDisplay(this.surfaceHolder);
        } catch (IOException e) {
            Log.e(this.tag, "IOException caused by setPreviewDisplay()", e);
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (rotation > 0) {
                camera.setDisplayOrientation(rotation);
                parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
            } else {
                parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
            }
            requestLayout();
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set true by TakePictureReceiver before capture and false by SavePictureTask after saving;
     * invalidate schedules the redraw.
     */
    public void setBorderVisible(boolean visible) {
        this.showBorder = visible;
        invalidate();
    }

    /**
     * Drawing after the children puts the frame on top of the preview.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Log.i("xj", "dispatchDraw");
        if (showBorder) {
            drawBorder(canvas);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            this.surfaceView = new SurfaceView(this.getContext());
            addView(this.surfaceView);
            this.surfaceHolder = this.surfaceView.getHolder();
            this.surfaceHolder.addCallback(this);
            this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the single child over the full bounds and sets a 90 degree display rotation on
     * every layout pass, replacing the rotation given to setPreviewCamera.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(tag, "onLayout E");
        getChildAt(0).layout(0, 0, right - left, bottom - top);
        if (camera != null) {
            camera.setDisplayOrientation(90);
        }
    }

    /**
     * Once a camera is set, previewSize is recomputed for the dimensions the parent allows.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (this.supportedSizes != null) {
            previewSize = getOptimalPreviewSize(this.supportedSizes, width, height);
        }
    }

    /**
     * Caches the supported sizes and requests layout so onMeasure can choose previewSize; null
     * clears the camera but keeps the old list.
     */
    public void setCamera(Camera camera) {
        try {
            this.camera = camera;
            if (this.camera != null) {
                this.supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
                requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the measured preview size and starts preview on every surface change; camera and
     * previewSize must already be set.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        requestLayout();
        this.camera.setParameters(parameters);
        this.camera.startPreview();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (this.camera != null) {
                this.camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(this.tag, "IOException caused by setPreviewDisplay()", e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }
}
