/*
 * Carries the opened camera, which may be null, together with its CameraInfo, which is null on the
 * pre-Gingerbread path. hasCamera decides between onCameraReady and onNoCamera. getOrientation
 * falls back to defaultOrientation, which is 0 unless changed, when there is no info.
 */
package com.fenlenix.dynamicengine.camera;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

public class CameraResult {
    
    private CameraInfo info;
    private Camera camera;
    public int defaultOrientation = 0;
    
    public CameraResult(Camera camera, CameraInfo info) {
        this.camera = camera;
        this.info = info;
    }
    
    public Camera getCamera() {
        return camera;
    }
    
    public boolean hasCamera() {
        return camera != null;
    }
    
    @SuppressLint("NewApi")
    public int getOrientation() {
        if (info == null) {
            return defaultOrientation;
        }
        
        return info.orientation;
    }
    
}
