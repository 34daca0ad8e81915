package com.fenlenix.dynamicengine.assets;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Easy way to make a backup of the current assets.
 *
 */

public class AssetBackup {

    /**
     * Deletes the given directory if it exists.
     *
     * @param pathToRemove old folder to remove
     */
    public static void removeDirectory(String pathToRemove) {
        File folderToRemove = new File(pathToRemove);

        if (folderToRemove.exists()) {
            if (!FileUtils.deleteQuietly(folderToRemove)) {
                AppLogger.error("there was an error while removing the old backup directory");
            }
        }
    }

    /**
     * Copies a directory with specified buffer size.
     *
     * @param sourcePath source assets directory
     * @param targetPath target assets directory
     * @param bufferSize buffer size
     * @return true if no exception
     */
    public static boolean createBackup(String sourcePath, String targetPath, int bufferSize) {
        File assetsSource = new File(sourcePath);
        File backupLocation = new File(targetPath);

        // Remove any previous backup before copying the current assets
        removeDirectory(targetPath);

        long start = System.currentTimeMillis();
        try {
            FileUtils.copyDirectory(assetsSource, backupLocation, bufferSize);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        AppLogger.debug("Backup creation duration: " + (System.currentTimeMillis() - start));

        return true;
    }
}
