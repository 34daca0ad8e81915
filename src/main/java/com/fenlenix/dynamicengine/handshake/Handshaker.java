package com.fenlenix.dynamicengine.handshake;

/**
 *
 * Kick-off an handshake, user can listen to the {@link HandshakeListener}
 */
public interface Handshaker {

    enum HandshakeStatus {
        /**
         * initial state
         */
        NONE,
        /**
         * while the handshake task is running, if any layer requests an handshake it will be performed once
         */
        IN_PROGRESS,
        /**
         * the handshake completed successfully
         */
        COMPLETED,
    }

    void setStatus(HandshakeStatus newStatus);

    /**
     * Start the handshake if none has been started yet; if it already completed the listener is notified immediately
     * @param info contains the server public key, the key pair identifier and the protocol version
     * @param listener it will be notified with the operation {@link HandshakeResult}
     */
    void startHandshake(HandshakeInfo info, HandshakeListener listener);

    interface HandshakeListener {

        void onSuccess(HandshakeResult result);

        void onFailure(HandshakeResult result);

    }

}
