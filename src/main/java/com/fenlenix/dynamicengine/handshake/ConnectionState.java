package com.fenlenix.dynamicengine.handshake;

/**
 * Keep track of the state of end-to-end encryption
 */
public enum  ConnectionState {
    /**
     * State is opened when the client complete a successfull handshake with the server
     */
    OPENED,
    /**
     * State is closed when the client has not completed the handshake yet or when the client has received a failure during the encryption communication
     */
    CLOSED,
    EXPIRED
}
