/*
 * Base for plugins that keep a PermissionRequester fixed at construction beside a ResponseCallback
 * that can be swapped or cleared. Subclasses reach both through the getters.
 */
package com.fenlenix.dynamicengine.security;

import android.app.Activity;

import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.handlers.ResponseCallback;

/**
 * Plugin holding a permission requester and a single response callback. clearHandler sets
 * the callback back to null.
 */
public abstract class SecuredPlugin extends Plugin {

    /**
     * This is null until setHandler runs and again after clearHandler, so getHandler callers must
     * handle null.
     */
    private ResponseCallback handler;

    private PermissionRequester permissionRequester;

    public SecuredPlugin(
            Activity activity,
            int itemId,
            PermissionRequester permissionRequester
    ) {
        super(activity, itemId);
        this.permissionRequester = permissionRequester;
    }

    /**
     * Replaces any earlier callback, since only one is kept.
     */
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
