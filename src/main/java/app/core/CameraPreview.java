/*
 * Shows a live camera preview on a SurfaceView. The holder's callbacks bind the given camera to
 * the surface when it is created, and stop and restart the preview when its size or format
 * changes. surfaceDestroyed does nothing, so stopping and releasing the camera is left to the
 * caller.
 */
package app.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.holder.getSurface() == null)
            return;
        // The preview is stopped before it is rebound; an error is ignored because the preview may
        // not be running yet.
        try {
            this.camera.stopPreview();
        }
        catch (Exception e) {

        }
        try {
            this.camera.setPreviewDisplay(this.holder);
            this.camera.startPreview();
        }
        catch (Exception e) {

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (IOException e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
