/*
 * Records the outcome of one download. Four factory methods are the only way to build it, and each
 * fills just the fields its status needs; nothing changes a result once it is returned. A success
 * carries the content type, the DE-file-ext header value and the HTTP status. An invalid response
 * carries the status and a fixed error code, a failure carries an error code and its cause, and a
 * cancel carries only its status.
 */
package com.fenlenix.dynamicengine.download;

import app.download.FileDownloader;

public class DownloadResult {
    
    public enum Status {
        Success,
        Cancelled,
        Failure,
        InvalidResponse
    }

    private Status status;
    private String errorCode;
    private String fileExtension;
    private Exception exception;
    /**
     * Stays -1 when no response was read, as for Failure and Cancelled results.
     */
    private int statusCode = -1;
    /**
     * Stays null unless the downloader reports a content type.
     */
    private String contentType = null;

    private DownloadResult() {
        // use factory methods to create a new instance.
    }
    
    public static DownloadResult success(FileDownloader downloader) {
        DownloadResult dr = new DownloadResult();
        dr.status = Status.Success;
        if (downloader.hasContentType()) {
            dr.contentType = downloader.getContentType();
        }
        // The handler treats a null value, or one containing a path separator, as missing and
        // derives the extension from the content type instead.
        dr.fileExtension = downloader.getHeader("DE-file-ext");
        dr.statusCode = downloader.getStatusCode();
        return dr;
    }

    public static DownloadResult failure(String errorCode, Exception cause) {
        DownloadResult dr = new DownloadResult();
        dr.status = Status.Failure;
        dr.exception = cause;
        dr.errorCode = errorCode;
        return dr;
    }

    public static DownloadResult invalidResponse(FileDownloader downloader) {
        DownloadResult dr = new DownloadResult();
        dr.status = Status.InvalidResponse;
        // The same key DownloadMessages uses for an unsupported status code, so the page sees a
        // consistent errorCode.
        dr.errorCode = "RESULT_CODE_NOT_VALID";
        dr.statusCode = downloader.getStatusCode();
        return dr;
    }
    
    public static DownloadResult cancelled() {
        DownloadResult dr = new DownloadResult();
        dr.status = Status.Cancelled;
        return dr;
    }
    
    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getContentType() {
        return contentType;
    }

}
