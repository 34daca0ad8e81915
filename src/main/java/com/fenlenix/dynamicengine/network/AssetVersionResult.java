/*
 * Pairs a success flag with a Version; getVersion hands the version out only after a success and
 * otherwise throws.
 */
package com.fenlenix.dynamicengine.network;

import com.fenlenix.dynamicengine.utils.Version;

public class AssetVersionResult {
    private boolean success;
    private Version version;

    public AssetVersionResult(boolean success, Version version) {
        this.success = success;
        this.version = version;
    }

    /**
     * Builds the failed result, whose version is null; calling getVersion on it always throws.
     */
    public static AssetVersionResult createFailure() {
        return new AssetVersionResult(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public Version getVersion() {
        if (!success) {
            throw new UnsupportedOperationException("Cannot retrieve asset version since the operation failed. Kindly ensure that the operation succeded by checking the isSuccess() method.");
        }
        return version;
    }
}
