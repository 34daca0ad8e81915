/*
 * Runs one POST on a background thread and unpacks its response body into files under a
 * destination directory. The body starts with a JSON header, read by
 * ServerMessages.readJsonHeader, that gives res.header.assetver and res.header.count. That header
 * is followed by count entries, each a FileHeader and then its bytes, all read in order from the
 * same stream. Each entry is written to the directory plus the entry's name, after checking that
 * its canonical path stays inside the directory and creating its parent folders. Progress reaches
 * the DownloadListener through publishProgress, and the final AssetVersionResult goes to the
 * listener and then to the optional ResultHandler.
 */
package com.fenlenix.dynamicengine.network;

import android.os.AsyncTask;

import com.fenlenix.dynamicengine.assets.DownloadListener;
import com.fenlenix.dynamicengine.assets.DownloadListener.Progress;
import com.fenlenix.dynamicengine.assets.FileHeader;
import com.fenlenix.dynamicengine.assets.ServerMessages;
import com.fenlenix.dynamicengine.network.ServiceGateway.ResultHandler;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.Version;

import app.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class FileDownloadTask extends AsyncTask<HttpUriRequest, Progress, AssetVersionResult> {

    /**
     * Must be set through setListener before the task runs, because handleResult and
     * handleProgress call it without a null check.
     */
    private DownloadListener listener;
    private String directory;
    private ResultHandler callback;
    private HttpClient httpClient;
    private RequestInfo request;

    public FileDownloadTask(String path, HttpClient client, RequestInfo request, ResultHandler handler) {
        // Drops one trailing separator so that directory plus name joins with a single separator.
        // For example, "/d/x/" becomes "/d/x", and the name "/a.png" then gives "/d/x/a.png"; a
        // name without a leading separator is glued onto the last folder name.
        directory = path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
        this.callback = handler;
        httpClient = client;
        this.request = request;
    }

    /**
     * Creates the folder that will hold path and returns true if it already existed or mkdirs
     * created it.
     */
    private boolean ensureDirectory(String path) {
        String dirPath = parentPath(path);
        final File file = new File(dirPath);
        return file.exists() || file.mkdirs();
    }

    private String parentPath(String path) {
        // Keeps everything up to and including the last separator, so "/d/a/b.png" gives "/d/a/".
        // With no separator, lastIndexOf returns -1 and the result is the empty string.
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. The added
     * trailing separator stops a sibling such as "/d/xy" from matching the base "/d/x".
     */
    private boolean isWithinDirectory(String path) throws IOException {
        String basePath = new File(directory + File.separator).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(basePath);
    }

    /**
     * Any exception while requesting, parsing or writing is logged and becomes a failure result,
     * and a response with no entity counts as success with a null version. Files written before a
     * failure stay on disk.
     */
    protected AssetVersionResult download(HttpUriRequest... param) {
        InputStream contentStream = null;
        Version assetVersion = null;

        try {
            HttpResponse response = httpClient.execute(param[0]);
            HttpEntity responseEntity = response.getEntity();

            if (responseEntity == null) {
                return new AssetVersionResult(true, null);
            }
            contentStream = getStream(responseEntity);
            JSONObject metadata = ServerMessages.readJsonHeader(contentStream);
            if (metadata == null) {
                return AssetVersionResult.createFailure();
            }

            // getJSONObject throws when "res" or "header" is absent, and the outer catch turns
            // that into a failure.
            JSONObject body = metadata.getJSONObject("res");
            JSONObject header = body.getJSONObject("header");

            if (header.has("err")) {
                return AssetVersionResult.createFailure();
            }

            assetVersion = Version.parse(header.getString("assetver"));

            if (assetVersion.isSameAs(Version.zero())) {
                return AssetVersionResult.createFailure();
            }

            // "count" arrives as a string, so a non-numeric value throws and fails the download. A
            // count of 0 skips the loop and still returns success with the parsed version.
            int numberOfFiles = Integer.parseInt(header.getString("count"));
            Progress currentStatus = new Progress(numberOfFiles, 0);
            // The first update reports 0 of numberOfFiles completed, sent before any entry is
            // read.
            publishProgress(currentStatus);

            for (int i = 0; i < numberOfFiles; i++) {
                // retrieve file header and store in the provided path
                FileHeader fileHeader = FileHeader.read(contentStream);
                String filePath = directory + fileHeader.getName();

                if (!isWithinDirectory(filePath)) {
                    AppLogger.error("Rejected file outside of the destination directory: " + filePath);
                    return AssetVersionResult.createFailure();
                }

                if (!ensureDirectory(filePath)) {
                    return AssetVersionResult.createFailure();
                }

                AppLogger.debug("streaming to file: " + filePath);

                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(filePath);
                    // The next FileHeader is read from wherever this copy leaves contentStream, so
                    // the size from this entry's header is passed as the copy's limit.
                    StreamUtils.copyLimited(contentStream, outputStream, 524288, fileHeader.getSize());
                    // Progress carries the count of files written so far: 1 after the first file, the
                    // total after the last.
                    currentStatus.setCompleted(i + 1);
                    // The same Progress instance is changed and published again each time, so an
                    // update delivered later on the main thread reads its values as they are at
                    // delivery.
                    publishProgress(currentStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                    return AssetVersionResult.createFailure();

                } finally {
                    // Closes each file's stream whether or not the copy threw.
                    StreamUtils.closeQuietly(outputStream);
                }
            }

        } catch (Exception e) {
            AppLogger.error("Something went wrong during a server request, request dropped.", e);
            return AssetVersionResult.createFailure();
        } finally {
            // Closes the response stream on every return path, including the early failures.
            StreamUtils.closeQuietly(contentStream);
        }

        return new AssetVersionResult(true, assetVersion);
    }

    /**
     * Protected hook for the response stream; download reads every header and all file bytes from
     * whatever it returns.
     */
    protected InputStream getStream(HttpEntity entity) throws IOException {
        return entity.getContent();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener first, then passes the same result to the callback if one was given.
     */
    protected void handleResult(AssetVersionResult result) {
        super.onPostExecute(result);
        if (result.isSuccess()) {
            listener.onDownloadSucceeded();
        } else {
            listener.onDownloadFailed();
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Only the first Progress of the varargs is used.
     */
    protected void handleProgress(Progress... progress) {
        super.onProgressUpdate(progress);

        if (progress[0].isStarting()) {
            listener.onDownloadStarted(progress[0].getTotal());
        } else {
            listener.onProgress(progress[0]);
        }
    }

    @Override
    protected AssetVersionResult doInBackground(HttpUriRequest... param) {
        return download(param);
    }

    @Override
    protected void onPostExecute(AssetVersionResult result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Progress... progress) {
        handleProgress(progress);
    }
}
