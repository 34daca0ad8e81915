package com.fenlenix.dynamicengine.camera;

import android.app.Activity;

import com.fenlenix.dynamicengine.handlers.ResponseCallback;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.security.SecuredPlugin;

public abstract class BaseCameraPlugin extends SecuredPlugin {
    public BaseCameraPlugin(Activity activity, int itemId, PermissionRequester requester) {
        super(activity, itemId, requester);
    }

    /**
     * Bridge requests pass a null callback and quality 1.0. Implementations then reply through
     * the tag.
     */
    public abstract void request(int size, String tag, double quality, ResponseCallback callback);
}
