/*
 * Checked exception carrying a message; only code in this package can construct it.
 */
package com.fenlenix.dynamicengine.network;

public class NoDataConnectionException extends Exception {
    NoDataConnectionException(String message) {
        super(message);
    }
}
