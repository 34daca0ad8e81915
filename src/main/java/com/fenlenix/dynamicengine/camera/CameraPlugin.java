/*
 * Exposes the camera to the page as the bridge request "camera", behind the CAMERA permission. On
 * grant it reads the size and tag from the request and either asks the page's mock for an image or
 * calls request, which launches CameraActivity for a result. onActivityResult Base64-encodes the
 * returned JPEG and hands it to the pending callback, or, for bridge requests, sends it through
 * Communicator.sendImage with the pending tag. pendingCallback, pendingTag and bridge hold one
 * request at a time, so a new request replaces the previous one's state.
 */
package com.fenlenix.dynamicengine.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.handlers.ResponseCallback;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.util.Map;

public class CameraPlugin extends BaseCameraPlugin {

    /**
     * Handed to PermissionRequestHandler for the "camera" request.
     */
    public static final String[] PERMISSIONS = new String[] {
            Manifest.permission.CAMERA };

    /**
     * Set by request, then taken and cleared by onActivityResult; it is null for bridge requests.
     */
    private ResponseCallback pendingCallback;
    /**
     * Set in the "camera" handler and used to reply when there is no callback.
     */
    private BrowserView bridge;
    /**
     * Tag of the latest request, used to address the image sent to the page; it is not cleared
     * after a result.
     */
    private String pendingTag;

    public CameraPlugin(Activity activity, int itemId, PermissionRequester requester) {
        super(activity, itemId, requester);
    }

    /**
     * Errors reach only a callback, so a bridge request whose capture is cancelled gets no reply.
     * The code is the activity result code, e.g. RESULT_CANCELED.
     */
    private void sendError(int errorCode, ResponseCallback callback) {
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("ERROR_CODE_TAG", errorCode);
            callback.onError(bundle);
        }
    }
    
    private void requestMockPicture(final BrowserView bridge , final String tag, final int width) {
        AppLogger.debug("mockGalleryPicture", "invoke with tag:" + tag + ", requestedSize:" + width);

        // Asks the page-side mock for an image with the tag and the requested size; a null or
        // empty answer sends nothing.
        String msg = String.format("DENativeMockInternal.camera('%s',%d)", tag, width);
        bridge.evaluateJavascript(msg, new BrowserView.JsResultCallback() {
            @Override
            public void onResult(String s) {
                if (s != null && !s.isEmpty()) {
                    String picture = s.substring(1, s.length() - 1); //get rid of the quotes
                    CameraPlugin.this.bridge.runJavascript(AppLogger.buildNativeCall("Communicator.sendImage", tag, picture));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // Taken and cleared first, so each callback receives at most one result even if a later
        // result arrives without a new request.
        ResponseCallback callback = pendingCallback;
        pendingCallback = null;

        if (resultCode != Activity.RESULT_OK) {
            sendError(resultCode, callback);
            return;
        }

        // NO_WRAP keeps the Base64 text on one line so it can be embedded in the script call.
        Bundle extras = data.getExtras();
        String encodedImage = Base64.encodeToString(extras.getByteArray("picture"),
                Base64.NO_WRAP);

        if (callback != null) {
            callback.onSuccess(encodedImage, null);
        } else {
            bridge.runJavascript(AppLogger.buildNativeCall("Communicator.sendImage", pendingTag, encodedImage));
        }
    }

    @Override
    public void request(int size, String tag, double quality, ResponseCallback callback) {
        pendingTag = tag;
        pendingCallback = callback;

        // Without a camera the request is only logged, and neither the callback nor the page gets
        // a reply.
        if (DeviceUtils.hasCamera(activity)) {
            pendingCallback = callback;

            Intent cameraIntent = new Intent(activity, CameraActivity.class);
            cameraIntent.putExtra("pictureSize", size);
            // The item id serves as the request code for this launch.
            activity.startActivityForResult(cameraIntent, getItemId());
        } else {
            AppLogger.warn("There's no camera on this device or the permission to use " +
                    "it is not setted, the request to use the camera is dropped.");
        }
        
    }

    @Override
    protected void populate(Map<String, RequestRouter.RequestHandler> handlers) {
        handlers.put("camera", new PermissionRequestHandler(getPermissionRequester(), PERMISSIONS) {
            @Override
            public void onPermissionGranted(BridgeRequest request, BrowserView bridge) {
                CameraPlugin.this.bridge = bridge;

                // Parameter 0 is the longest side in pixels; parameter 1 is the tag the image is
                // sent back with.
                int pictureSize = request.getIntParam(0);
                String tag = request.getParam(1);

                // The mock path never starts CameraActivity and leaves pendingTag and
                // pendingCallback unchanged.
                if (AppConfig.getInstance().getFeatureFlags().isMockEnabled()) {
                    CameraPlugin.this.requestMockPicture(CameraPlugin.this.bridge, tag, pictureSize);
                } else {
                    CameraPlugin.this.request(pictureSize, tag, 1.0, null);
                }
            }
        });
    }

}
