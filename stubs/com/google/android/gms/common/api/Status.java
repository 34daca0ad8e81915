// Stand-in for Google Play services' Status: the outcome code of a call (0 = success) and its
// optional message.
package com.google.android.gms.common.api;

public class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** These stand-ins give no message. */
    public String getStatusMessage() {
        return null;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
