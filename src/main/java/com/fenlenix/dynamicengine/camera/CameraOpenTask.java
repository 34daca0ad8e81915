/*
 * Opens a camera on a background thread and hands it to a listener on the main thread.
 * doInBackground lists each camera with its CameraInfo, sorts the back-facing ones first and opens
 * the first that succeeds; before Gingerbread it opens the default camera without info instead.
 * The opened camera gets a fixed 90-degree display orientation and is wrapped with its info in a
 * CameraResult. onPostExecute passes that result to onCameraReady, or calls onNoCamera when
 * nothing opened, and from then on the listener holds the open camera.
 */
package com.fenlenix.dynamicengine.camera;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class CameraOpenTask extends AsyncTask<Void, Integer, CameraResult> {
    
    /**
     * CameraActivity implements this; deliver calls exactly one of the two methods per task.
     */
    public interface CameraOpenListener {
        
        public void onNoCamera();
        
        public void onCameraReady(CameraResult result);
    }
    
    private CameraOpenListener listener;
    
    private int cameraId;
    
    public CameraOpenTask(CameraOpenListener listener) {
        this.listener = listener;
        this.cameraId = -1;
    }
    
    /**
     * The angle is always 90, whatever the sensor or display orientation. It turns only the
     * preview, not the captured JPEG, which CameraActivity rotates itself.
     */
    private void rotateDisplay(Camera camera) {
        if (camera != null) {
            camera.setDisplayOrientation(90);
        }
    }
    
    /**
     * Pairs a camera index for Camera.open with its CameraInfo so that sorting keeps the two
     * together.
     */
    class CameraEntry {
        
        private int index;
        
        private CameraInfo info;
        
        public CameraEntry(int index, CameraInfo info) {
            this.index = index;
            this.info = info;
        }
        
        public CameraInfo getInfo() {
            return info;
        }
        
        public int getIndex() {
            return index;
        }
        
    }
    
    /**
     * Camera.getNumberOfCameras, getCameraInfo and open(int) exist only from Gingerbread on.
     */
    private boolean supportsMultiCamera() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    @SuppressLint("NewApi")
    @Override
    protected CameraResult doInBackground(Void... params) {
        if (!supportsMultiCamera()) {
            Camera camera = null;
            // Any failure, such as a camera already in use, leaves camera null, and deliver turns
            // that into onNoCamera. Info stays null on this path, so the orientation falls back to
            // CameraResult's default.
            try {
                camera = Camera.open();
            } catch (Exception e) {
            }
            
            rotateDisplay(camera);
            
            return new CameraResult(camera, null);
        }
        
        LinkedList<CameraEntry> availableCameras = new LinkedList<CameraOpenTask.CameraEntry>();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int ii = 0; ii < numberOfCameras; ii++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(ii, info);
            availableCameras.add(new CameraEntry(ii, info));
        }
        // Back-facing cameras are tried first
        Collections.sort(availableCameras, new Comparator<CameraEntry>() {
            @Override
            public int compare(CameraEntry lhs, CameraEntry rhs) {
                // Equal facings compare as 0, and Collections.sort is stable, so cameras with the
                // same facing keep their index order.
                if (lhs.getInfo().facing == rhs.getInfo().facing) {
                    return 0;
                }
                
                return lhs.getInfo().facing == CameraInfo.CAMERA_FACING_BACK ? -1 : 1;
            }
        });
        
        Camera camera = null;
        CameraInfo info = null;
        
        // camera becomes non-null only after a successful open, so the loop stops at the first
        // camera that opens; when every open fails, camera and info both stay null.
        for (CameraEntry e : availableCameras) {            
            try {
                camera = Camera.open(e.getIndex());
            } catch (Exception ex) {
            }
            
            if (camera != null) {
                info = e.getInfo();
                break;
            }
        }
        
        rotateDisplay(camera);
        
        return new CameraResult(camera, info);
    }
    
    protected void deliver(CameraResult result) {
        // A null result, or one without a camera, goes to onNoCamera; otherwise the listener takes
        // the open camera.
        if (result == null || !result.hasCamera()) {
            listener.onNoCamera();
        } else {
            listener.onCameraReady(result);
        }
        
        super.onPostExecute(result);
    }
    
    @Override
    protected void onPostExecute(CameraResult result) {
        deliver(result);
    }

}
