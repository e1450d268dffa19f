/*
 * Puts the live camera image on a SurfaceView. The view registers for its own surface callbacks,
 * and each time the surface is created or resized it points the camera preview at the holder and
 * starts it.
 */
package com.Sylatra.Singh.DroidTimelapse;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview. Its holder becomes the camera's preview display once the surface
 * exists; prepareVideoRecorder hands the same surface to the recorder.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // Without this registration surfaceCreated and surfaceChanged never run, and the camera
        // gets no display.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview is stopped before the holder is set again for the new size. Any failure
            // is swallowed so that the restart below still runs.
            mCamera.stopPreview();
        } catch (Exception ex) {
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    // The camera may already be released by the activity, so failures are ignored.
    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception ex) {
        }
    }
}
