/*
 * Takes a photo with the system camera app, then downsamples it, compresses it to JPEG and returns
 * it Base64-encoded. The "camera" handler runs once camera permission is granted and stores the
 * web view in a static field. It then either asks a page-side mock for a picture or calls request
 * with quality 1 and no callback. request saves the size, callback id, callback and quality in
 * fields, then launches the camera with a FileProvider URI pointing at a temporary file.
 * onActivityResult reads those fields back, decodes the file and sends the result to the callback
 * if one exists, otherwise to the page through Communicator.sendImage.
 */
package com.fenlenix.dynamicengine.camera;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.handlers.ResponseCallback;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 * This plugin is responsible to take a picture and return it as a base64 String.
 */
public class SystemCameraPlugin extends BaseCameraPlugin {

    /**
     * These permissions are checked by the permission handler registered in populate before the
     * camera handler body runs.
     */
    public static final String[] permissions = {permission.CAMERA};

    /**
     * nanoTime is read once, when the class is initialized, so every request in the process reuses
     * this name; request and onActivityResult each rebuild the path from it and so meet at the
     * same file.
     */
    private static final String temporaryFileName = "tmp_img_" + System.nanoTime() + ".jgp";

    /**
     * Static, so shared by all instances; request sets it and onActivityResult uses it as both the
     * width and the height limit for downsampling.
     */
    private static int maxSize = 0;

    /**
     * Set by the camera handler on every granted request; sendBitmap and the mock callback post
     * their JavaScript through it.
     */
    private static BrowserView webView;

    /**
     * Tag of the most recent request; sendBitmap passes it to Communicator.sendImage so the page
     * can match the image to its call.
     */
    private static String callbackId;

    /**
     * Consumed by onActivityResult, which clears it before sending anything.
     */
    private ResponseCallback pendingCallback;

    /**
     * A fraction that encodeBitmap scales to a JPEG quality, e.g. 0.5 gives 50; the handler path
     * passes 1, which gives 100.
     */
    private double quality = 1;

    private Activity hostActivity;

    private Context context;

    public SystemCameraPlugin(Activity activity, int itemId, Context context, PermissionRequester permissionRequester) {
        super(activity, itemId, permissionRequester);
        this.hostActivity = activity;
        this.context = context;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes the pixels at
     * a sample size picked from the height and then rechecked against the width. For a 4000x3000
     * photo with both limits at 1024, the height gives round(3000/1024)=3, but 4000/3=1333 still
     * exceeds 1024, so the width ratio round(3.9)=4 replaces it.
     */
    private static Bitmap decodeSampledBitmap(String file, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // RGB_565 stores two bytes per pixel and no alpha channel, so the decoded bitmap needs
        // less memory than with the default four-byte format.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }

        int expectedWidth = width / inSampleSize;

        // This test uses the width left after height sampling; when it passes, the width-based
        // value overwrites the earlier one instead of being combined with it.
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * Only a callback receives errors; on the page path the callback is null, so a failure
     * produces no message to JavaScript.
     */
    private void sendError(int errorCode, ResponseCallback callback) {
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("ERROR_CODE_TAG", errorCode);
            callback.onError(bundle);
        }
    }

    private void sendBitmap(Bitmap bitmap) {
        String imageBase64Data = encodeBitmap(bitmap);
        webView.runJavascript(AppLogger.buildNativeCall("Communicator.sendImage", callbackId, imageBase64Data));
    }

    private void requestMockPicture(BrowserView webView, final String tag, int size) {
        AppLogger.debug("mockGalleryPicture", "invoke with tag:" + tag + ", requestedSize:" + size);
        // The mock runs in the page. Its result arrives JSON-encoded, which is why the quotes are
        // stripped below, and a null or empty result sends nothing.
        webView.evaluateJavascript(String.format("DENativeMockInternal.camera('%s',%d)", tag, size), new BrowserView.JsResultCallback() {
            @Override
            public void onResult(String value) {
                if (value != null && !value.isEmpty()) {
                    // strip the surrounding quotes of the returned JS string
                    String picBase64 = value.substring(1, value.length() - 1);
                    SystemCameraPlugin.webView.runJavascript(AppLogger.buildNativeCall("Communicator.sendImage", tag, picBase64));
                }
            }
        });
    }

    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = (int) (this.quality * 100);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] res = baos.toByteArray();
        // NO_WRAP keeps the Base64 text on a single line, so it can be passed as one argument of a
        // JavaScript call.
        return Base64.encodeToString(res, Base64.NO_WRAP);
    }

    private File temporaryFile() {
        return new File(temporaryFilePath());
    }

    private String temporaryFilePath() {
        String path;
        try {
            path = AssetPaths.getExternalCacheSubdir(context).getAbsolutePath() + File.separator + temporaryFileName;
        } catch (Exception ex) {
            AppLogger.warn("getTemporaryFileName error: " + ex.getMessage());
            // If the cache subdirectory cannot be resolved, the file is placed in the external
            // storage root under the same name.
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), temporaryFileName);
            path = mediaStorageDir.getAbsolutePath();
        }
        AppLogger.info("TemporaryFileName : " + path);
        return path;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        ResponseCallback callback;
        // The callback is taken and the field cleared first, so a later activity result cannot
        // reuse this request's callback.
        callback = pendingCallback;
        pendingCallback = null;

        if (resultCode != Activity.RESULT_OK) {
            // errore
            AppLogger.error("Activity result error: " + resultCode);
            // The activity's own result code becomes the error code, e.g. RESULT_CANCELED (0) when
            // the user leaves the camera without a shot.
            sendError(resultCode, callback);
        }
        if (resultCode == Activity.RESULT_OK) {
            try {
                AppLogger.info("Opening temporary camera bitmap file...[" + temporaryFileName + "]");

                File bitmapFile = temporaryFile();
                // The camera app has already written the full-size image to this path through the
                // URI given in request.
                Bitmap bitmap = decodeSampledBitmap(bitmapFile.getAbsolutePath(), maxSize, maxSize);
                sendImage(bitmapFile, bitmap, callback);

                try {
                    // The file is removed only after the image has been sent; a failed delete is
                    // just logged.
                    bitmapFile.delete();
                } catch (Exception ex) {
                    AppLogger.warn("Error deleting temporary file: " + ex.getMessage());
                }
            } catch (Exception ex) {
                AppLogger.error("Error retrieving image temporary file: " + ex.getMessage(), ex);
                // A failure while decoding or sending reports resultCode, which on this branch
                // equals RESULT_OK.
                sendError(resultCode, callback);
            }
        }
    }

    /**
     * request taking a picture from the camera
     */
    @Override
    public void request(int maxImgSize, String cbkId, double imgQuality, ResponseCallback callback) {
        // These values are read back in onActivityResult once the camera returns.
        maxSize = maxImgSize;
        callbackId = cbkId;
        pendingCallback = callback;
        quality = imgQuality;

        // Without a camera the request is only logged, and neither the callback nor the page gets
        // a reply.
        if (DeviceUtils.hasCamera(hostActivity)) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File photo = temporaryFile();
            // The authority is the package name plus ".fileprovider" and must match a provider
            // declared by the app; the camera app writes the full-size image to this URI.
            final Uri uri = FileProvider.getUriForFile(hostActivity, hostActivity.getApplicationContext().getPackageName() + ".fileprovider", photo);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // Verifica che l'intent possa
            // essere risolto con:
            if (cameraIntent.resolveActivity(hostActivity.getPackageManager()) != null) {
                // Request code 1 is used. If no activity can handle the intent, nothing is
                // launched and pendingCallback stays set until a later result arrives.
                hostActivity.startActivityForResult(cameraIntent, 1);
            }
        } else {
            // errore
            AppLogger.warn("There's no camera on this device or the permission to use it is not setted, the request to use the camera is dropped.");
        }
    }

    /**
     * A null callback means the call came from the page, so the image goes out as JavaScript;
     * otherwise the encoded string goes to onSuccess with a null second argument.
     */
    public void sendImage(File file, Bitmap bitmap, ResponseCallback callback) {
        if (callback == null) {
            AppLogger.info("Sending camera bitmap to JS...[" + file.getAbsolutePath() + "]");
            sendBitmap(bitmap);
        } else {
            callback.onSuccess(encodeBitmap(bitmap), null);
        }
    }

    @Override
    protected void populate(Map<String, RequestRouter.RequestHandler> handlers) {
        // Registered under "camera" and guarded by the CAMERA permission; the body below runs only
        // once the permission is granted.
        handlers.put("camera", new PermissionRequestHandler(getPermissionRequester(), permissions) {
            @Override
            public void onPermissionGranted(BridgeRequest request, BrowserView webView) {
                SystemCameraPlugin.webView = webView;
                // Parameter 0 is the maximum image size; parameter 1 is the tag that doubles as
                // the callback id.
                int requestedSize = request.getIntParam(0);
                String tag = request.getParam(1);
                // tag is used as the cbkId
                if (AppConfig.getInstance().getFeatureFlags().isCameraMockEnabled()) {
                    SystemCameraPlugin.this.requestMockPicture(SystemCameraPlugin.webView, tag, requestedSize);
                } else {
                    // Quality 1f gives JPEG quality 100, and the null callback routes the result
                    // to the page through sendBitmap.
                    SystemCameraPlugin.this.request(requestedSize, tag, 1f, null);
                }
            }
        });
    }

}
