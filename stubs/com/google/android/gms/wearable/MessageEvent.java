// Stand-in for the Wear OS MessageEvent: a message from a watch node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    byte[] getData();

    String getSourceNodeId();

    String getPath();
}
