package com.fenlenix.dynamicengine.handshake;

/**
 * Protocol version, it is used to determine the encryption logic
 */
public enum ProtocolVersion {
    /**
     * First protocol version, it is used RSA NoPadding
     */
    V1,
    /**
     * Second protocol version, it is used RSA PKCS1Padding
     */
    V2
}
