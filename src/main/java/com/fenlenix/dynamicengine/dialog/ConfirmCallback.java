/*
 * Receives which of the two ConfirmDialog buttons the user pressed.
 */
package com.fenlenix.dynamicengine.dialog;

public interface ConfirmCallback {

    void onPositive();

    void onNegative();
    
}
