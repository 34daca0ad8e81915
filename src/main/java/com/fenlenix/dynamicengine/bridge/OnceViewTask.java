/*
 * Shows a view at most once per instance. show builds the view only on the first call, and canShow
 * is true only while the view is unshown and the subclass reports it is ready.
 */
package com.fenlenix.dynamicengine.bridge;

import android.content.Context;
import android.view.ViewGroup;

public abstract class OnceViewTask {

    private boolean shown = false;

    protected abstract void buildView(Context context, ViewGroup root);
    public abstract boolean isReady();

    public final void show(Context context, ViewGroup root) {
        if(shown)
            return;
        // Marked before building, so a throw or a re-entrant call from buildView still counts as
        // shown.
        shown = true;
        buildView(context, root);
    }

    public final boolean canShow(){
        return !shown && isReady();
    }

}
