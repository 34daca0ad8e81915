/*
 * Resolves a relative asset path to a File. When AssetDeployer reports the deployed assets as up
 * to date, the path is joined onto the base directory parsed from getStoragePath. Otherwise the
 * file lives in an external cache subdirectory, copied out of the embedded DEAssets on first
 * request.
 */
package com.fenlenix.dynamicengine.assets;

import android.content.Context;

import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Implementation of FileStorage that resolves files to assets/.
 */
public class AssetFileResolver implements FileStorage {

    /**
     * Created on the first getInstance call and shared afterward.
     */
    private static AssetFileResolver instance;

    public static AssetFileResolver getInstance() {
        if (instance == null) {
            instance = new AssetFileResolver();
        }
        return instance;
    }

    @Override
    public File createFile(String path, Context context) throws IOException {
        // Check if up-to-date assets are deployed locally
        if (AssetDeployer.getInstance().isAssetsUpToDate()) {
            File baseDir;
            try {
                // java.io.File accepts only an absolute file-scheme URI, so the storage path must
                // be one; a parse failure is rethrown as IOException.
                baseDir = new File(new URI(getStoragePath(context)));
            } catch (URISyntaxException e) {
                throw new IOException("Asset folder url could not be parsed.");
            }
            return new File(baseDir, path);
        }
        File baseDir = AssetPaths.getExternalCacheSubdir(context);

        File newFile = new File(baseDir, path);

        // An existing cached copy is returned as is, never recopied.
        if (newFile.exists())
            return newFile;

        //Create parent directory if not exists
        if (!newFile.getParentFile().equals(baseDir)) {
            // Creates missing parents so the copy can write; skipped when the file sits directly
            // in baseDir.
            newFile.getParentFile().mkdirs();
        }

        // Copy the file out of the embedded assets
        FileUtils.copyAssetToFile("DEAssets" + File.separator + path, newFile.getPath(), context.getAssets());
        return newFile;
    }

    @Override
    public String getStoragePath(Context context) {
        return AssetPaths.getAssetBasePath(context);
    }
}
