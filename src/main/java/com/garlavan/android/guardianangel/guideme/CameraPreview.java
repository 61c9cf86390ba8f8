package com.garlavan.android.guardianangel.guideme;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A SurfaceView that shows the camera preview. previewing becomes true only after startPreview
 * succeeds.
 */
public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    private boolean previewing = false;

    public CameraPreview(Context context, Camera getCamera) {
        super(context);

        camera = getCamera;
        holder = this.getHolder();
        holder.addCallback(this);
        // Push buffers are needed for camera preview on older Android versions. Newer versions set
        // this type themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void startPreview() {
        // Goes on only when a surface exists and a preview is already running, so this restarts a
        // preview and never starts the first one.
        if (holder.getSurface() == null || !previewing) {
            // preview surface does not exist or preview is not running
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            // the preview was stopped above and did not start again
            previewing = false;
        }
    }

    public void setCamera(Camera newCamera) {
        camera = newCamera;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A change in size or format restarts a running preview on the same holder.
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder; // we need to know the surface
        // if the camera is already set and not yet previewing, start now
        if (camera != null && !previewing) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {

            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
