/*
 * Shows or hides the soft keyboard for a view through InputMethodManager. Showing asks with
 * SHOW_FORCED for the view itself; hiding targets the view's window token with no flags.
 */
package com.fenlenix.dynamicengine.keyboard;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void setKeyboardVisible(View view, boolean visible) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (visible == true) {
            inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } else {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
