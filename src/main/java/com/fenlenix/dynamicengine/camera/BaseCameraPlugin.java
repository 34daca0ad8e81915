package com.fenlenix.dynamicengine.camera;

import android.app.Activity;

import com.fenlenix.dynamicengine.handlers.ResponseCallback;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.security.SecuredMenuProvider;

public abstract class BaseCameraPlugin extends SecuredMenuProvider {
    public BaseCameraPlugin(Activity activity, int permissionRequestBaseCode, PermissionRequester requester) {
        super(activity, permissionRequestBaseCode, requester);
    }

    /**
     * Bridge requests pass a null callback and cropRatio 1.0. Implementations then reply through
     * the tag.
     */
    public abstract void request(int size, String tag, double cropRatio, ResponseCallback callback);
}
