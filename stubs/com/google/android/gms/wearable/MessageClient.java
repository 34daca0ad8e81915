// Stand-in for the Wear OS MessageClient. There is no watch here: every message is recorded as
// sent, in order, and getSentMessages() gives them to a test.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class MessageClient {
    private final List<SentMessage> sentMessages = new ArrayList<SentMessage>();

    /** The task succeeds with the request id of the message. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        int requestId;
        synchronized (sentMessages) {
            sentMessages.add(new SentMessage(nodeId, path, data));
            requestId = sentMessages.size();
        }
        return Tasks.forResult(requestId);
    }

    public List<SentMessage> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<SentMessage>(sentMessages);
        }
    }

    /** One message sent to a watch node. */
    public static class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }
}
