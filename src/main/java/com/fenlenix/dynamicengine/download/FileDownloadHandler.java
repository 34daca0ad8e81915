/*
 * Starts a file download for the page and reports progress and the final outcome back as
 * JavaScript calls. onRequest checks the URL, opens a temp file in the external cache
 * subdirectory, registers a UrlDownloadTask under the page's tag and starts it. Progress events
 * are forwarded with that tag. On completion onResult closes the stream, renames or deletes the
 * temp file and sends a payload built by DownloadMessages. Per-request state sits in instance
 * fields that a later request overwrites, so each listener captures its own copies and restores
 * them before onResult runs.
 */
package com.fenlenix.dynamicengine.download;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.network.UrlDownloadTask;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.JsonUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.io.StreamUtils;

public class FileDownloadHandler implements RequestRouter.RequestHandler {

    private static final Map<String, String> ERROR_MESSAGES = new HashMap<String, String>();
    private static final Map<DownloadResult.Status, String> STATUS_NAMES;
    static {
        ERROR_MESSAGES.put("GENERAL_ERROR", "An error has occurred.");
        ERROR_MESSAGES.put("NETWORK_ERROR", "An error occurred during the download operation.");
        ERROR_MESSAGES.put("NOT_SUPPORTED", "This operation is not supported on this device.");
        ERROR_MESSAGES.put("RESULT_CODE_NOT_VALID", "Received status code: %s. This status code is not supported.");
        ERROR_MESSAGES.put("URL_NOT_VALID", "Cannot proceed with the download operation: a connection request cannot be built with the url data.");
        STATUS_NAMES = new HashMap<DownloadResult.Status, String>();
        STATUS_NAMES.put(DownloadResult.Status.Success, "SUCCESS");
        STATUS_NAMES.put(DownloadResult.Status.InvalidResponse, "ERROR");
        STATUS_NAMES.put(DownloadResult.Status.Failure, "ERROR");
        STATUS_NAMES.put(DownloadResult.Status.Cancelled, "CANCELLED");
    }

    /**
     * These fields describe the most recent request; onResult reads them, so they must match the
     * download being reported when it runs.
     */
    private BrowserView webView;
    private File tempFile;
    private FileOutputStream outputStream;
    private String downloadTag;
    
    public FileDownloadHandler() {
        // ctor
    }
    
    /**
     * Gets a unique name by creating a fresh temp file with the wanted suffix, then moves the
     * download onto that name. A false from renameTo becomes an IOException, so onResult sends
     * GENERAL_ERROR.
     */
    private File renameWithExtension(File file, String extension) throws IOException {
        AppLogger.debug("renaming file with extension: " + extension);
        File renamed = createTempFile("download", extension);
        if (!file.renameTo(renamed)) {
            throw new IOException("Failed to rename the file.");
        }
        return renamed;
    }
    /**
     * Rejects an extension that contains a slash, a backslash or the platform separator, so the
     * header value stays a plain suffix and not a path; "pdf" passes and "../x" fails.
     */
    private static boolean isPlainExtension(String extension) {
        return extension.indexOf('/') < 0
                && extension.indexOf('\\') < 0
                && extension.indexOf(File.separatorChar) < 0;
    }
    private File createTempFile(String prefix, String suffix) throws IOException {
        // Needs webView to be set, since the context comes from its view.
        return File.createTempFile(prefix, suffix, AssetPaths.getExternalCacheSubdir(getContext()));
    }
    private void deleteTempFile() {
        if (tempFile != null) {
            tempFile.delete();
        }
    }
    
    /**
     * Runs once per download, either straight from onRequest on an early failure or from the
     * completion listener once the fields have been restored.
     */
    private void onResult(DownloadResult result) {
        JSONObject json = null;
        // The stream is closed first so the file is no longer held open when it is renamed or
        // deleted.
        StreamUtils.closeQuietly(outputStream);
        if (result.getStatus() != DownloadResult.Status.Success) {
            // the temp file is kept only on success
            deleteTempFile();
        }
        json = new JSONObject();
        switch (result.getStatus()) {
            case Success:
                // rename the temp file with its extension and emit a success result;
                // an I/O failure emits an error message instead
                try {
                    String extension = result.getFileExtension();
                    // For example, a header of "pdf" gives a name ending in .pdf. With no header
                    // and a content type of application/pdf, MimeTypeMap supplies pdf. A type it
                    // does not know leaves tmp.
                    if (extension == null || !isPlainExtension(extension)) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(result.getContentType());
                        if (extension == null) {
                            extension = "tmp";
                        }
                    }
                    // MimeTypeMap returns extensions without a dot, so the dot is added here for
                    // every case.
                    File file = renameWithExtension(tempFile, "." + extension);
                    String path = file.getAbsolutePath();
                    String mimeType = result.getContentType();
                    // The page receives the absolute path and the raw content type, which may be
                    // null.
                    json = DownloadMessages.success(downloadTag, path, mimeType);
                } catch (IOException e) {
                    // operation failed: file must be deleted
                    deleteTempFile();
                    // tempFile still refers to the unrenamed file, which is what gets deleted
                    // before this error payload is built.
                    json = DownloadMessages.error(downloadTag, "GENERAL_ERROR");
                }
                break;
            case Cancelled:
                json = DownloadMessages.cancelled(downloadTag);
                break;
            case Failure:
                String errorCode = result.getErrorCode();
                json = DownloadMessages.error(downloadTag, errorCode);
                break;
            case InvalidResponse:
                int statusCode = result.getStatusCode();
                // For example, status 404 becomes the text "404" inside the error message.
                json = DownloadMessages.invalidResponseCode(downloadTag, Integer.toString(statusCode));
                break;
            default:
                // can't be!
                throw new UnsupportedOperationException("Invalid status.");
        }
        sendEvent("DEFileDownloadService._downloadCompleted", json);
    }

    /**
     * Wraps the payload's JSON text as the single argument of a native-style JavaScript call and
     * runs it in the view.
     */
    private void sendEvent(String eventName, JSONObject json) {
        String js = AppLogger.buildNativeCall("DEFileDownloadService._downloadCompleted", new String[]{json.toString()});
        webView.runJavascript(js);
    }

    private UrlDownloadTask.ProgressListener createProgressListener() {
        // Copied into finals so this download's progress keeps its own view and tag after another
        // request changes the fields.
        final BrowserView view = webView;
        final String tag = downloadTag;
        return new UrlDownloadTask.ProgressListener() {
            @Override
            public void onProgress(long bytesDownloaded, long bytesToDownload) {
                try {
                    JSONObject event = new JSONObject();
                    event.put("downloadTag", tag);
                    event.put("bytesDownloaded", bytesDownloaded);
                    event.put("bytesToDownload", bytesToDownload);
                    String js = AppLogger.buildNativeCall("DEFileDownloadService._downloadProgress", new String[]{event.toString()});
                    view.runJavascript(js);
                } catch (JSONException e) {
                    throw new RuntimeException("Catastrophic failure. Cannot create json...");
                }
            }
        };
    }
    
    private UrlDownloadTask.CompletionListener createCompletionListener() {
        // A later request overwrites the fields, so each download puts its own back before its result.
        final BrowserView view = webView;
        final File file = tempFile;
        final FileOutputStream stream = outputStream;
        final String tag = downloadTag;
        return new UrlDownloadTask.CompletionListener() {

            @Override
            public void onComplete(UrlDownloadTask task, DownloadResult result) {
                task.removeCompletionListener(this);
                webView = view;
                tempFile = file;
                outputStream = stream;
                downloadTag = tag;
                // Runs after the fields are restored, so onResult closes this download's stream,
                // renames this download's file and reports under this download's tag.
                onResult(result);
            }
        };
    }

    private Context getContext() {
        return webView.getView().getContext();
    }
    
    @Override
    public void onRequest(BridgeRequest request, BrowserView browserView) {
        // Must be set before createTempFile, which reads the context through the view.
        webView = browserView;
        // A failure below must not close or delete the stream and file of a download still running.
        tempFile = null;
        outputStream = null;
        JSONObject param = request.getJsonParam(0);
        String fileUrl = JsonUtils.getMandatoryString(param, "fileUrl");
        // Both keys are mandatory. The tag is set before the URL is checked, so even a
        // malformed-URL error names the right download.
        downloadTag = JsonUtils.getMandatoryString(param, "downloadTag");
        
        URL url = null;
        try {
            // build url
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            // No task exists yet, so the result is reported at once; tempFile is still null, so
            // there is nothing to delete.
            onResult(DownloadResult.failure("URL_NOT_VALID", e));
            return;
        }
        
        // create output stream
        try {
            tempFile = createTempFile("download", ".tmp");
            outputStream = new FileOutputStream(tempFile);
        } catch (IOException e) {
            // If the file was created but opening the stream failed, onResult deletes the file.
            onResult(DownloadResult.failure("GENERAL_ERROR", e));
            return;
        }
        
        // create task and initialize listeners
        UrlDownloadTask task = new UrlDownloadTask(url, outputStream);
        // Registered under the tag so a cancel request with the same tag can reach this task.
        DownloadRegistry.getInstance().registerTask(downloadTag, task);
        // Built only now, after tempFile, outputStream and downloadTag are set, so the listener
        // captures this request's values.
        task.addCompletionListener(createCompletionListener());
        task.setProgressListener(createProgressListener());
        
        // let's roll
        task.execute(new Void[0]);
    }

}
