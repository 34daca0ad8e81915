/*
 * Asks for a picture; ImagePicker answers through the system image chooser.
 */
package com.fenlenix.dynamicengine.view;

import com.fenlenix.dynamicengine.handlers.ResponseCallback;

public interface PictureRequester {
    /**
     * With a null handler, ImagePicker sends the image to the web view.
     */
    void requestPicture(String requests, int maxSize, ResponseCallback handler);
}
