/*
 * Declares the GoogleApiClient-based channel calls: a caller adds a ChannelListener, opens a
 * channel to a node by id and path, and gets a PendingResult back from each call. Channel events
 * then reach the listener's four callbacks, whose close reasons take the listener's CLOSE_REASON
 * values.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nullable;

@Deprecated
public interface ChannelApi {
    /**
     * Same literal as ChannelClient.ACTION_CHANNEL_EVENT; keep the two action strings identical.
     */
    String ACTION_CHANNEL_EVENT = "com.google.android.gms.wearable.CHANNEL_EVENT";

    com.google.android.gms.common.api.PendingResult<Status> addListener(com.google.android.gms.common.api.GoogleApiClient client, ChannelListener listener);

    com.google.android.gms.common.api.PendingResult<OpenChannelResult> openChannel(com.google.android.gms.common.api.GoogleApiClient client, String targetNodeId,
            String path);

    com.google.android.gms.common.api.PendingResult<Status> removeListener(com.google.android.gms.common.api.GoogleApiClient client, ChannelListener listener);

    /**
     * Source retention keeps CloseReason out of class files, so it serves only source-level
     * checks; it has no elements, and nothing here is marked with it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface CloseReason {}

    /** Callbacks for channel events. */
    @Deprecated
    interface ChannelListener {
        /**
         * Values 0 to 3 repeat the constants in ChannelClient.ChannelCallback; change both sets together.
         */
        int CLOSE_REASON_NORMAL = 0;
        int CLOSE_REASON_DISCONNECTED = 1;
        int CLOSE_REASON_REMOTE_CLOSE = 2;
        int CLOSE_REASON_LOCAL_CLOSE = 3;

        void onChannelOpened(Channel channel);

        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }

    /**
     * Because OpenChannelResult is a Result, a caller can read the status of the open next to
     * getChannel, which may return null.
     */
    @Deprecated
    interface OpenChannelResult extends com.google.android.gms.common.api.Result {
        /** Returns the channel, if one was created. */
        @Nullable
        Channel getChannel();
    }
}
