/*
 * Serves image commands from the web layer: taking a photo with the camera plugin, picking a
 * picture through the PictureRequester, and saving base64 image data to the public Pictures
 * directory. execute returns at once when the feature flags report blocked; otherwise it
 * dispatches on "command". Both capture paths read "options" and check the CAMERA permission,
 * requesting it when needed. They then hand a ResponseCallback to the source, whose success reply
 * carries imageTag and the base64 imageData. Saving runs in an AsyncTask that decodes the data
 * into a temp JPEG off the main thread and then broadcasts a media scan for that file. Error
 * replies pass null data, an id string and a message.
 */
package com.fenlenix.dynamicengine.handlers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.camera.BaseCameraPlugin;
import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.StringUtils;
import com.fenlenix.dynamicengine.view.PictureRequester;

import app.io.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MultimediaHandler extends Controller
{
    /**
     * The same one-entry permission list gates both the camera and the gallery requests.
     */
    public static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA };

    private final Context context;
    private final BaseCameraPlugin camera;
    private final PictureRequester imageSource;

    public MultimediaHandler(Context context, BaseCameraPlugin camera, PictureRequester imageSource) {
        super("DEMultimediaServiceHandler");
        this.context = context;
        this.camera = camera;
        this.imageSource = imageSource;
    }

    /**
     * The imageTag passed here is echoed back in the success reply, so the web layer can match the
     * image to its request.
     */
    private void getFromCamera(final int resolution, final String imageTag, final double compression, final ResultCallback callback) {
        camera.request(resolution, imageTag, compression, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Bundle extras) {
                AppLogger.debug("handleGetFromCamera onContentAvailable");
                sendSuccessResult(imageTag, result, callback);
            }

            @Override
            public void onError(Bundle extras) {
                extras.getInt("ERROR_CODE_TAG", -1);
                // All camera failures reach the caller with GENERIC_ERROR as both id and message.
                sendError("GENERIC_ERROR", "GENERIC_ERROR", callback);
            }
        });
    }

    /**
     * Produces the same reply shape as the camera path; no compression value is passed to the
     * gallery source.
     */
    private void getFromGallery(final int resolution, final String imageTag, final ResultCallback callback) {
        imageSource.requestPicture(imageTag, resolution, new ResponseCallback() {
            @Override
            public void onSuccess(String result, Bundle extras) {
                sendSuccessResult(imageTag, result, callback);
            }

            @Override
            public void onError(Bundle extras) {
                sendError("GENERIC_ERROR", "GENERIC_ERROR", callback);
            }
        });
    }

    /**
     * The media scanner reads only file URIs, so the photo's path goes as one.
     */
    public static void scanMediaFile(Context context, File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileUri = Uri.fromFile(photo);
        mediaScanIntent.setData(fileUri);

        // The broadcast asks the system media scanner to index the file, so the saved photo shows
        // up in gallery apps.
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * putOpt skips null values, so when no imageTag was given the reply holds only imageData. A
     * JSONException becomes a GENERIC_ERROR reply that carries the exception's message.
     */
    private void sendSuccessResult(final String imageTag, final String base64image, final ResultCallback callback) {
        AppLogger.debug("sendSuccessResult");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("imageTag", imageTag);
            json.putOpt("imageData", base64image);
            callback.onResult(json, null, null);
        } catch (JSONException e) {
            sendError("GENERIC_ERROR", e.getMessage(), callback);
        }
    }

    /**
     * Errors pass null as the JSON result, so result data is present only on success.
     */
    private void sendError(final String errorId, final String errorMessage, final ResultCallback callback) {
        callback.onResult(null, errorId, errorMessage);
    }

    /**
     * getJSONObject and getString throw when "options" or "imageData" is missing, and that is only
     * logged. Otherwise the method returns as soon as the task starts, and the save finishes in
     * the background.
     */
    private void saveToCameraRoll(JSONObject data, final ResultCallback callback) {
        try {
            JSONObject details = data.getJSONObject("options");
            String base64image = details.getString("imageData");
            new SaveImageTask(context, base64image).execute();
        } catch (Exception e) {
            AppLogger.error("handleSaveToCameraRoll", e);
        }
    }

    private void handleNewImageFromGallery(JSONObject data, final ResultCallback callback) {
        try {
            JSONObject details = data.getJSONObject("options");
            // The resolution defaults to 1024 and imageTag to null when they are absent from
            // options.
            final int resolution = details.optInt("resolution", 1024);
            final String imageTag = details.optString("imageTag", null);

            // A null array leads straight to the gallery. Otherwise the permissions are requested,
            // and the gallery opens only from onGranted.
            String[] requiredPermissions = getPermissionManager().getPermissionsToRequire(CAMERA_PERMISSIONS);

            if (requiredPermissions == null) {
                getFromGallery(resolution, imageTag, callback);
            } else {
                getPermissionManager().requirePermissions(requiredPermissions, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AppLogger.debug("permissions ok");
                        getFromGallery(resolution, imageTag, callback);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions, int[] grantResults) {
                        AppLogger.warn("permissions denied");
                        sendError("PERMISSION_REJECTED", "PERMISSION_REJECTED", callback);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleNewImageFromCamera(JSONObject data, final ResultCallback callback) {
        try {
            JSONObject details = data.getJSONObject("options");
            final int resolution = details.optInt("resolution", 1024);
            final String imageTag = details.optString("imageTag", null);
            // Compression defaults to 1.0 when absent and goes to the camera plugin unchanged.
            final double compression = details.optDouble("compression", 1.0);

            String[] requiredPermissions = getPermissionManager().getPermissionsToRequire(CAMERA_PERMISSIONS);

            if (requiredPermissions == null) {
                getFromCamera(resolution, imageTag, compression, callback);
            } else {
                getPermissionManager().requirePermissions(requiredPermissions, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AppLogger.debug("permissions ok");
                        getFromCamera(resolution, imageTag, compression, callback);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions, int[] grantResults) {
                        AppLogger.warn("permissions denied");
                        sendError("PERMISSION_REJECTED", "PERMISSION_REJECTED", callback);
                    }
                });
            }
        } catch (Exception e) {
            AppLogger.error("handleGetFromCamera() exception", e);
        }
    }

    @Override
    public Intent buildIntent(JSONObject data) {
        return null;
    }

    @Override
    public JSONObject parseResult(int requestCode, Intent returnedData) {
        return null;
    }

    @Override
    public void execute(JSONObject data, ResultCallback callback) {
        // When blocked, the method returns before the command is read, and no callback is made.
        if (AppConfig.getInstance().getFeatureFlags().isBlocked()) {
            return;
        }
        try {
            // getString throws for a missing "command", which is logged below. A command that
            // matches none of the three names is left without a reply.
            String command = data.getString("command");

            if ("newImageFromCamera".equals(command)) {
                handleNewImageFromCamera(data, callback);
            }
            else if ("newImageFromGallery".equals(command)) {
                handleNewImageFromGallery(data, callback);
            }
            else if ("saveToCameraRoll".equals(command)) {
                saveToCameraRoll(data, callback);
            }


        } catch (JSONException e) {
            AppLogger.error("Exception in handleData", e);
        }
    }

    /**
     * Decodes on a background thread and hands the saved file to onPostExecute on the main thread;
     * a null file means nothing was saved.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, File>
    {
        private Context context;
        private final String base64Data;

        private SaveImageTask(Context context, String base64Data) {
            this.context = context;
            this.base64Data = base64Data;
        }

        @Override
        protected File doInBackground(Void... params) {
            InputStream inputStream = null;
            InputStream base64InputStream = null;
            FileOutputStream outputStream = null;
            File file = null;

            try {
                // Base64InputStream decodes while the copy reads from it, using a 16384-byte
                // buffer, so the decoded image is written out in chunks.
                inputStream = StringUtils.toStream(base64Data);
                base64InputStream = new Base64InputStream(inputStream, Base64.NO_WRAP);

                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                // mkdirs returns false when the directory already exists, so isDirectory tells
                // that case apart from a real failure. On failure the file stays null and no scan
                // follows.
                if (!pictures.mkdirs() && !pictures.isDirectory()) {
                    AppLogger.error("DEMultimediaGallerySaver error", "cannot create " + pictures.getPath());
                } else {
                    // createTempFile inserts generated characters between "photo" and ".jpg", so
                    // each save gets a new name instead of overwriting an earlier photo.
                    file = File.createTempFile("photo", ".jpg", pictures);
                    outputStream = new FileOutputStream(file);
                    StreamUtils.copy(base64InputStream, outputStream, 16384);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                file = null;
                AppLogger.warn("Failed to find the file");
            } catch (IOException e) {
                // A photo left half written (bad base64, full disk) is removed.
                if (file != null) {
                    file.delete();
                }
                file = null;
                AppLogger.warn("Failed to save the file");
            } catch (Exception e) {
                file = null;
                AppLogger.error("Exception in doInBackground", e);
            } finally {
                // Runs on every exit, including the failure paths, so any stream opened before an
                // error is closed.
                StreamUtils.closeQuietly(base64InputStream);
                StreamUtils.closeQuietly(inputStream);
                StreamUtils.closeQuietly(outputStream);
            }

            return file;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            // A null result means the save failed, so there is no file to scan.
            if (result == null) {
                return;
            }

            scanMediaFile(context, result);
        }
    }
}
