package com.fenlenix.dynamicengine.assets;

/**
 * DeploymentCallback is called whenever a deployment procedure of the asset
 * manager is done and complete, and it's safe to perform operations on the
 * application.
 *
 */
public interface DeploymentCallback {
    public void onFinished();
}
