/*
 * Declares the task-based channel client: openChannel yields a Channel that the close, file,
 * stream and callback methods then take, and each call answers with a Task instead of the
 * PendingResult that ChannelApi uses. Events arrive through a ChannelCallback subclass, registered
 * either for one channel or with no channel. The class is abstract, so a subclass does the work of
 * every operation.
 */
package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Both constructors pass Wearable.API and a null third argument, so instances differ only in the host and
 * options given.
 */
public abstract class ChannelClient extends com.google.android.gms.common.api.GoogleApi<Wearable.WearableOptions> {
    /**
     * Must equal ChannelApi.ACTION_CHANNEL_EVENT, which declares the same literal.
     */
    public static final String ACTION_CHANNEL_EVENT = "com.google.android.gms.wearable.CHANNEL_EVENT";

    /**
     * The Activity overload hands the activity itself to GoogleApi, while the one below hands over
     * a plain Context; the other arguments are the same.
     */
    public ChannelClient(@android.support.annotation.NonNull Activity activity,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(activity, Wearable.API, null, options);
    }

    public ChannelClient(@android.support.annotation.NonNull Context context,
            @android.support.annotation.NonNull com.google.android.gms.common.api.GoogleApi.Settings options) {
        super(context, Wearable.API, null, options);
    }

    public abstract com.google.android.gms.tasks.Task<Void> close(@android.support.annotation.NonNull ChannelClient.Channel channel);

    /**
     * This overload sends an int error code with the close; the one above closes with none.
     */
    public abstract com.google.android.gms.tasks.Task<Void> close(@android.support.annotation.NonNull ChannelClient.Channel channel, int errorCode);

    public abstract com.google.android.gms.tasks.Task<Void> sendFile(@android.support.annotation.NonNull ChannelClient.Channel channel,
            @android.support.annotation.NonNull Uri fileUri);

    /**
     * Takes part of the file, given by startOffset and length, where the two-argument overload
     * names no range.
     */
    public abstract com.google.android.gms.tasks.Task<Void> sendFile(@android.support.annotation.NonNull ChannelClient.Channel channel,
            @android.support.annotation.NonNull Uri fileUri, long startOffset, long length);

    /**
     * When append is true, the received data is added to the end of the file instead of replacing
     * its contents.
     */
    public abstract com.google.android.gms.tasks.Task<Void> receiveFile(@android.support.annotation.NonNull ChannelClient.Channel channel,
            @android.support.annotation.NonNull Uri fileUri, boolean append);

    public abstract com.google.android.gms.tasks.Task<Void> registerChannelCallback(@android.support.annotation.NonNull ChannelClient.Channel channel,
            @android.support.annotation.NonNull ChannelCallback callback);

    /**
     * Without a channel argument the callback is not tied to one channel, unlike the overload
     * above.
     */
    public abstract com.google.android.gms.tasks.Task<Void> registerChannelCallback(@android.support.annotation.NonNull ChannelCallback callback);

    /**
     * The resulting Channel is the channel value that every other method here takes as input.
     */
    public abstract com.google.android.gms.tasks.Task<ChannelClient.Channel> openChannel(@android.support.annotation.NonNull String targetNodeId,
            @android.support.annotation.NonNull String path);

    /**
     * The stream is only available once the Task completes, so reads must wait for its result;
     * getOutputStream below works the same way.
     */
    public abstract com.google.android.gms.tasks.Task<InputStream> getInputStream(@android.support.annotation.NonNull ChannelClient.Channel channel);

    /**
     * Unlike the Void-returning registerChannelCallback with the same arguments, this yields a Boolean result.
     */
    public abstract com.google.android.gms.tasks.Task<Boolean> unregisterChannelCallback(@android.support.annotation.NonNull ChannelClient.Channel channel,
            @android.support.annotation.NonNull ChannelCallback callback);

    /**
     * Boolean counterpart of registerChannelCallback(ChannelCallback), matching the pairing above.
     */
    public abstract com.google.android.gms.tasks.Task<Boolean> unregisterChannelCallback(@android.support.annotation.NonNull ChannelCallback callback);

    public abstract com.google.android.gms.tasks.Task<OutputStream> getOutputStream(@android.support.annotation.NonNull ChannelClient.Channel channel);

    /** Channel info. */
    public interface Channel extends Parcelable {
        /**
         * Being Parcelable, a Channel can be written into a Parcel, such as an Intent extra or a
         * Bundle.
         */
        String getNodeId();

        String getPath();
    }

    /**
     * Source retention only: CloseReason is left out of class files and marks nothing here.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CloseReason {}

    /** Channel callback; every method does nothing by default. */
    public static class ChannelCallback {
        /**
         * Same values 0 to 3 as ChannelApi.ChannelListener; keep both sets matching.
         */
        public static final int CLOSE_REASON_NORMAL = 0;
        public static final int CLOSE_REASON_DISCONNECTED = 1;
        public static final int CLOSE_REASON_REMOTE_CLOSE = 2;
        public static final int CLOSE_REASON_LOCAL_CLOSE = 3;

        /**
         * All four callbacks have empty bodies, so a subclass overrides only the events it needs.
         */
        public void onChannelOpened(@android.support.annotation.NonNull ChannelClient.Channel channel) {}

        /**
         * closeReason takes one of the four CLOSE_REASON values above; appSpecificErrorCode is a
         * separate int passed with it.
         */
        public void onChannelClosed(@android.support.annotation.NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {}

        public void onInputClosed(@android.support.annotation.NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {}

        public void onOutputClosed(@android.support.annotation.NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {}
    }
}
