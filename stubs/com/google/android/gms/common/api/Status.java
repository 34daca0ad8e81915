// Stand-in for Google Play services' Status: the outcome code of a call (0 = success) and its
// optional message.
package com.google.android.gms.common.api;

public class Status implements s {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** getStatusCode */
    public int g() {
        return statusCode;
    }

    /** getStatusMessage: these stand-ins give no message. */
    public String b() {
        return null;
    }

    @Override
    public Status i_() {
        return this;
    }
}
