/*
 * SurfaceView that shows a camera's live preview. It registers for its holder's callbacks, and
 * when the surface is created or changes it binds the camera to the surface and starts the
 * preview, logging any failure. On destruction it only unregisters itself. Stopping and releasing
 * the camera is left to the owner; CameraActivity does this in onPause and builds a new preview on
 * the next resume.
 */
package com.fenlenix.dynamicengine.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    
    @SuppressWarnings("deprecation")
    public CameraPreview(Context ctx, Camera camera) {
        super(ctx);
        this.camera = camera;
        
        holder = getHolder();
        holder.addCallback(this);
        
        // Before Honeycomb a camera preview needs a push-buffer surface; later versions set this
        // type on their own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // Rebinding after a size or format change restarts the preview on the same holder; the
            // wider catch also logs runtime failures from the camera.
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
            AppLogger.error("Error starting camera preview: ", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            AppLogger.error("Error setting camera preview: ", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, the view gets no more callbacks, so a preview is not reused once its surface
        // is gone.
        this.holder.removeCallback(this);
        
    }
    
}
