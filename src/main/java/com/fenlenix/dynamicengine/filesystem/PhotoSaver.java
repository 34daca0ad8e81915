/*
 * Saves a base64-encoded photo sent over the bridge into the public Pictures folder and then asks
 * the media scanner to index it. `onRequest` starts a `SaveTask` that decodes and writes the file
 * off the UI thread. Its `onPostExecute` runs the scan only when a file was written. Failures are
 * logged and the partial file is deleted. No reply is sent back on the request here.
 */
package com.fenlenix.dynamicengine.filesystem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;

import app.io.StreamUtils;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoSaver implements RequestRouter.RequestHandler {

    /**
     * Used to send the media-scan broadcast.
     */
    private Context context;

    public PhotoSaver(Context context) {
        this.context = context;
    }

    /**
     * Takes a file and adds it to the phone's media library.
     *
     * @param file the file to add
     */
    private void scanFile(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The media scanner reads only file URIs.
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequest(BridgeRequest request, BrowserView bridgeWebView) {

        // Each request gets its own task; `execute` uses `AsyncTask`'s shared serial executor, so
        // saves run one after another.
        new SaveTask(request).execute();
    }

    /**
     * Produces the written file, or null after any failure.
     */
    private class SaveTask extends AsyncTask<Void, Void, File> {

        private BridgeRequest request;

        private SaveTask(BridgeRequest request) {
            this.request = request;
        }

        @Override
        protected File doInBackground(Void... params) {
            InputStream inputStream = null;
            FileOutputStream fos = null;
            Base64InputStream stream = null;
            File outFile = null;

            try {
                // Reads the request's asset at index 0.
                inputStream = request.openAsset(0);
                // Decodes while reading, so the image is streamed to disk without being held whole
                // in memory.
                stream = new Base64InputStream(inputStream, Base64.NO_WRAP);
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // A failed `mkdirs` is not checked here; `createTempFile` then throws an
                // `IOException` that is logged below.
                root.mkdirs();

                // `createTempFile` adds a unique part between "photo" and ".jpg", so a save never
                // overwrites an earlier photo.
                outFile = File.createTempFile("photo", ".jpg", root);
                fos = new FileOutputStream(outFile);

                // Copies in chunks of 16384 bytes.
                StreamUtils.copy(stream, fos, 16384);

                // The `finally` block still closes all three streams before this value reaches
                // `onPostExecute`.
                return outFile;
            } catch (FileNotFoundException e) {
                AppLogger.warn("Failed to find the file");
            } catch (IOException e) {
                AppLogger.warn("Failed to save the file");
            } catch (Exception e) {
                AppLogger.error("Exception in doInBackground", e);
            } finally {
                // The base64 wrapper is closed before the stream it reads from; each close ignores
                // failures.
                StreamUtils.closeQuietly(stream);
                StreamUtils.closeQuietly(inputStream);
                StreamUtils.closeQuietly(fos);
            }

            // Only a failed save gets here: its partial photo is removed.
            if (outFile != null) {
                // `outFile` is non-null here only if `createTempFile` succeeded and a later step
                // failed.
                outFile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file == null) {
                return;
            }

            scanFile(file);
        }
    }

}
