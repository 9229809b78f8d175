/*
 * The camera index selects a facing, and openCamera opens the first camera with it. Each frame
 * then passes through the listener before it is drawn. Errors and readiness are kept in fields, so
 * the listener hears of them whether it is set before or after openCamera. The per-frame scale is
 * shared by onDraw and the overlay. Detaching releases the camera.
 */
package com.neu.apps.verihubs.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the device camera as the screen processes it. Each preview frame (NV21) goes to the
 * listener with the scale from the upright frame's pixels to this view's pixels; the JPEG that the
 * listener returns is drawn scaled and centred, then the listener draws its overlay on top.
 */
public class CameraPreview extends View implements Camera.PreviewCallback {
    /** Camera index 99 chooses the back camera, 98 the front one. */
    public static final int CAMERA_ID_BACK = 99;

    public interface CameraViewListener {
        void onCameraReady();

        /** Returns the frame to show, as JPEG bytes. */
        byte[] onPreviewFrame(PreviewFrame frame, float scale);

        void drawOverlay(Canvas canvas, float scale);

        void onCameraError(Exception e);

        void onSizeChanged(int width, int height);
    }

    public static final class PreviewFrame {
        private final byte[] data;
        private final int width;
        private final int height;

        public PreviewFrame(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public byte[] getData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Defaults to the back camera; setCameraIndex takes effect only if called before openCamera.
     */
    private int cameraIndex = CAMERA_ID_BACK;
    public Camera camera;
    private Exception cameraError;
    private CameraViewListener listener;
    private Bitmap shownFrame;
    /**
     * Stays 1 until the first frame arrives.
     */
    private float scale = 1;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /** Opens the camera of the chosen facing and starts its preview. */
    public void openCamera() {
        // 99 minus the index gives the CameraInfo facing: 99 gives 0, CAMERA_FACING_BACK, and 98
        // gives 1, CAMERA_FACING_FRONT.
        int facing = CAMERA_ID_BACK - cameraIndex;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // The camera == null test ends the search at the first matching camera.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    camera = Camera.open(id);
                }
            }
            if (camera == null) {
                throw new IllegalStateException("No camera with facing " + facing);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            cameraError = e;
        }
        if (listener != null) notifyState();
    }

    public void startPreview() {
        if (camera != null) camera.startPreview();
    }

    public void setCameraViewListener(CameraViewListener listener) {
        this.listener = listener;
        notifyState();
    }

    private void notifyState() {
        if (cameraError != null) {
            listener.onCameraError(cameraError);
        } else if (camera != null) {
            listener.onCameraReady();
        }
        // Size is reported only after layout; before that, onSizeChanged below delivers it.
        if (getWidth() > 0) listener.onSizeChanged(getWidth(), getHeight());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (listener == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The screens turn the frame upright, so its width runs along the view's height.
        scale = Math.max(getWidth() / (float) size.height, getHeight() / (float) size.width);
        byte[] jpeg = listener.onPreviewFrame(new PreviewFrame(data, size.width, size.height), scale);
        // A null answer keeps the last frame on screen.
        if (jpeg != null) {
            shownFrame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (listener != null) listener.onSizeChanged(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shownFrame != null) {
            canvas.save();
            // Centres the scaled frame: for the 480x640 JPEG above, x is (1080 - 1440) / 2 = -180,
            // cropping 180 pixels on each side.
            canvas.translate((getWidth() - shownFrame.getWidth() * scale) / 2, (getHeight() - shownFrame.getHeight() * scale) / 2);
            canvas.scale(scale, scale);
            canvas.drawBitmap(shownFrame, 0, 0, null);
            canvas.restore();
        }
        // Drawn after restore, so the overlay works in view pixels and gets scale to map frame
        // positions.
        if (listener != null) listener.drawOverlay(canvas, scale);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches the listener during
            // release. Nulling the field lets openCamera open a camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
