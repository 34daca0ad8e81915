// Stand-in for Google Play services' DataHolder: only its status code is read.
package com.google.android.gms.common.data;

public class DataHolder {
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
