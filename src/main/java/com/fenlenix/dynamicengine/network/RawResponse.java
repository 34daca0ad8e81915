/*
 * Pairs the raw bytes of a response with an exception; both are stored exactly as passed and
 * either may be null.
 */
package com.fenlenix.dynamicengine.network;

public class RawResponse {

    private byte[] data;
    private Exception error;

    public RawResponse(byte[] data, Exception e) {
        this.data = data;
        this.error = e;
    }

    public byte[] getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }

}
