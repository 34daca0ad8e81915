// Stand-in for the Samsung Accessory SDK's SASocket (vendor jar, not on Maven Central; the real one
// carries bytes to and from a Gear watch). A test delivers a watch message by calling
// onReceive(channelId, bytes); what the service sends is kept in order and read with pollSent.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class SASocket {

    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    volatile boolean connected;

    protected SASocket(String name) {
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public void send(int channelId, byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("Socket is not connected");
        }
        sent.add(data.clone());
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        connected = false;
    }

    /**
     * Test hook: the next bytes the service sent to the watch, waiting at most timeoutMillis;
     * null if nothing came.
     */
    public byte[] pollSent(long timeoutMillis) throws InterruptedException {
        return sent.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
