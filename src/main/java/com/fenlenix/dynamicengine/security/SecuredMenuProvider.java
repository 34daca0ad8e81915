package com.fenlenix.dynamicengine.security;

import android.app.Activity;

import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.handlers.ResponseCallback;

/**
 * Menu provider holding a permission requester and a single response callback. clearHandler sets
 * the callback back to null.
 */
public abstract class SecuredMenuProvider extends Plugin {

    private ResponseCallback handler;

    private PermissionRequester permissionRequester;

    public SecuredMenuProvider(
            Activity activity,
            int menuId,
            PermissionRequester permissionRequester
    ) {
        super(activity, menuId);
        this.permissionRequester = permissionRequester;
    }

    public void setHandler(ResponseCallback handler) {
        this.handler = handler;
    }

    public PermissionRequester getPermissionRequester() {
        return permissionRequester;
    }

    public ResponseCallback getHandler() {
        return handler;
    }

    public void clearHandler() {
        this.handler = null;
    }
}
