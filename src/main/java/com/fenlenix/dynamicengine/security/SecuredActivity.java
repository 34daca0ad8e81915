package com.fenlenix.dynamicengine.security;

import android.app.Activity;

import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.handlers.ResponseCallback;

/**
 * Menu provider holding a permission requester and a single response callback. clearHandler sets
 * the callback back to null.
 */
public abstract class SecuredActivity extends Plugin {

    private ResponseCallback handler;

    private PermissionRequester group;

    public SecuredActivity(
            Activity activity,
            int menuId,
            PermissionRequester group
    ) {
        super(activity, menuId);
        this.group = group;
    }

    public void setHandler(ResponseCallback handler) {
        this.handler = handler;
    }

    public PermissionRequester getGroup() {
        return group;
    }

    public ResponseCallback getHandler() {
        return handler;
    }

    public void clearHandler() {
        this.handler = null;
    }
}
