/*
 * Checked exception for a failed security check, with or without a message.
 */
package com.fenlenix.dynamicengine.security;

public class SecurityCheckException extends Exception {
    public SecurityCheckException() {
    }

    public SecurityCheckException(String message) {
        super(message);
    }
}
