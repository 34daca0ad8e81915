/*
 * Describes a failed request by an ErrorCode, a message and an optional detail. It is built either
 * directly from these values or mapped from an exception.
 */
package com.fenlenix.dynamicengine.network;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Convenience error class for server responses. Use the error code to identify the kind of error.
 */
public class ServerError extends ResponseBase implements ServiceError {

    private ErrorCode errorType;
    private String message;
    private String detail;

    /**
     * detail stays null when this constructor is used.
     */
    public ServerError(ErrorCode type, String message) {
        this.errorType = type;
        this.message = message;
    }

    public ServerError(ErrorCode type, String message, String detail) {
        this(type, message);
        this.detail = detail;
    }

    /**
     * Checks the exception's class in the order below and the first match wins, so a
     * ConnectTimeoutException gives TIMED_OUT and an unlisted type gives GENERIC_ERROR. The
     * message is exc.toString(), and detail stays null.
     */
    public ServerError(Exception exc) {
        if (exc instanceof NoDataConnectionException) {
            errorType = ErrorCode.NOT_CONNECTED_TO_INTERNET;

        } else if (exc instanceof SocketTimeoutException
                || exc instanceof ConnectTimeoutException) {
            errorType = ErrorCode.TIMED_OUT;

        } else if (exc instanceof SSLException) {
            errorType = ErrorCode.SSL_ERROR;

        } else if (exc instanceof SecurityException) {
            errorType = ErrorCode.SECURITY_EXCEPTION;

        } else {
            errorType = ErrorCode.GENERIC_ERROR;
        }

        message = exc.toString();
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getDetails() {
        return detail;
    }

}
