/*
 * Copies the bundled SQLite databases into an app-private folder once, and maps database names to
 * files in that folder or in a second, internal folder. `initialize` must run before
 * `getInstance`. Its constructor creates both folders under the app's files directory. `deploy`
 * checks a flag kept in `EnginePreferences`, empties the asset folder, and then copies either from
 * the folder under the asset base path or from the packaged `DEAssets` tree. It sets the flag only
 * after a copy succeeds. `resolveInFolder` turns a name into a file and refuses any name that
 * would land outside its folder.
 */
package com.fenlenix.dynamicengine.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.FileUtils;

public class DatabaseDeployer {

    private Context context;
    /**
     * Stays null until `initialize` runs; `getInstance` hands out this value as it stands.
     */
    private static DatabaseDeployer instance;

    /**
     * Both folders are made here so later lookups can assume they exist. A folder that cannot be
     * made is only logged, because `ensureFolder`'s false result is ignored.
     */
    private DatabaseDeployer(Context context) {
        Preconditions.checkNotNull(context, "context");
        this.context = context;

        // Create databases folder
        ensureFolder(getAssetFolder());
        ensureFolder(getInternalFolder());
    }

    /**
     * Returns null before `initialize`. `DatabaseService` dereferences the result directly, so
     * `initialize` has to run first.
     */
    public static DatabaseDeployer getInstance() {

        if (DatabaseDeployer.instance == null) {
            return null;
        }

        return DatabaseDeployer.instance;
    }

    /**
     * Only the first call builds the instance. Later calls, even with another context, change
     * nothing.
     */
    public static void initialize(Context context) {

        if (DatabaseDeployer.instance == null) {
            DatabaseDeployer.instance = new DatabaseDeployer(context);
        }
    }

    /**
     * Writes the key `DATABASE_DEPLOYED` that `isDeployed` reads, so `deploy` and `reset` share
     * state through `EnginePreferences`.
     */
    private void setDeployed(boolean isDeployed) {

        EnginePreferences.getInstance().setBoolean("DATABASE_DEPLOYED", isDeployed);
    }

    /**
     * `mkdir` makes only the last path level, which is enough here because the parent is the app's
     * files directory. A regular file with the same name passes `exists()` and yields true. False
     * comes only from a failed `mkdir`.
     */
    private boolean ensureFolder(File folder) {
        // Create databases folder
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                AppLogger.warn("Database folder not created: " + folder.getName());

                return false;
            }
            AppLogger.debug("Database folder created successfully: " + folder.getName());
        } else {
            AppLogger.debug("Database folder already exists: " + folder.getName());
        }

        return true;
    }

    /**
     * Removes the folder's contents but keeps the folder itself. A failure is logged and `deploy`
     * still goes on to copy.
     */
    private void clearAssetFolder() {
        File folder = getAssetFolder();
        try {
            // Clean up folder by deleting everything inside
            FileUtils.cleanDirectory(folder);
        } catch (IOException e) {
            AppLogger.error("Could not clean the database folder", e);
        }
    }

    /**
     * Fallback source: every entry listed under `DEAssets/<database name>` is copied by name into
     * the asset folder. A non-null list sets the flag even when it is empty. If an entry fails
     * partway, the files already copied stay but the flag stays false, so the next `deploy` clears
     * them and tries again.
     */
    private void deployFromAssets() {

        // Get the databases contained in the assets
        String assetPath = "DEAssets" + File.separator + AppConfig.getInstance().getDatabaseName();

        AssetManager assetManager = context.getAssets();

        String[] fileList = null;
        try {
            fileList = assetManager.list(assetPath);

            if (fileList != null) {
                for (String f : fileList) {
                    InputStream in = assetManager.open(assetPath + File.separator + f);
                    FileUtils.copyInputStreamToFile(in, new File(getAssetFolder(), f));
                }

                // Set deployed to true
                setDeployed(true);
            }
        } catch (IOException e) {
            AppLogger.error("Error while deploying the databases form the bundled assets", e);
        }

        // Log the deployed files
        logDeployedFiles();
    }

    /**
     * With a null directory filter, `listFiles` does not descend into subfolders, so only
     * top-level files of each folder are logged.
     */
    private void logDeployedFiles() {
        Iterator<File> deployedFiles = FileUtils.listFiles(getAssetFolder(), FileFilterUtils.trueFileFilter(), null).iterator();
        while (deployedFiles.hasNext()) {
            AppLogger.debug("Asset database file deployed: " + deployedFiles.next().getName());
        }
        deployedFiles = FileUtils.listFiles(getInternalFolder(), FileFilterUtils.trueFileFilter(), null).iterator();
        while (deployedFiles.hasNext()) {
            AppLogger.debug("Internal database file: " + deployedFiles.next().getName());
        }
    }

    private boolean isDeployed() {

        return EnginePreferences.getInstance().getBoolean("DATABASE_DEPLOYED");
    }

    public File getAssetDatabaseFile(String dbName) {

        return resolveInFolder(getAssetFolder(), dbName);
    }

    /**
     * Compares canonical paths, so `..` and symlinks are resolved first. "sub/a.db" passes.
     * "../x.db" resolves to the files directory and throws `IllegalStateException`. "" resolves to
     * the folder itself and also fails, since the base path plus a separator is not a prefix of
     * the base path. The added separator also stops a sibling such as `DE_ASSET_DATABASE_FOLDER2`
     * from matching.
     */
    private File resolveInFolder(File folder, String dbName) {
        File file = new File(folder, dbName);
        String basePath;
        String filePath;
        try {
            basePath = folder.getCanonicalPath();
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalStateException("Could not resolve the database file: " + dbName, e);
        }
        Preconditions.checkState(filePath.startsWith(basePath + File.separator), "Database file is outside of the database folder");
        return file;
    }

    /**
     * Builds a fresh `File` on each call; the folder itself is created by the constructor or
     * `deploy`, not here.
     */
    public File getAssetFolder() {
        return new File(context.getFilesDir(), "DE_ASSET_DATABASE_FOLDER");
    }

    public File getInternalDatabaseFile(String dbName) {

        return resolveInFolder(getInternalFolder(), dbName);
    }

    public File getInternalFolder() {
        return new File(context.getFilesDir(), "DE_INTERNAL_DATABASE_FOLDER");
    }

    /**
     * Order matters: the flag check skips all file work on later runs, the folder must exist
     * before it is cleaned, and cleaning first removes files left from an earlier deploy. The
     * internal folder is never touched here.
     */
    public void deploy() {

        // Deploy only once
        if (isDeployed()) {
            logDeployedFiles();
            return;
        }

        if (!ensureFolder(getAssetFolder())) {
            AppLogger.warn("Internal asset database folder is unavailable or cannot be created.");
            return;
        }

        clearAssetFolder();

        // Try to copy the databases from the asset base path
        if (!AppConfig.getInstance().isRemoteAssets() && AppConfig.getInstance().isAssetManagerEnabled()) {
            // Form the path to the databases under the asset base path
            String downloadFolder = AssetPaths.getAssetBasePath(context) + File.separator + AppConfig.getInstance().getDatabaseName();
            Uri downloadUri = Uri.parse(downloadFolder);

            // Check if the folder exists
            File sourceFolder = new File(downloadUri.getPath());
            if (sourceFolder.exists()) {
                try {
                    // Copies recursively and merges into the asset folder, which was just emptied.
                    FileUtils.copyDirectory(sourceFolder, getAssetFolder());

                    // Databases copied, set deployed to true
                    setDeployed(true);
                } catch (IOException e) {
                    AppLogger.error("Could not copy the databases from the assets.", e);
                }
            } else {
                AppLogger.debug("No database folder in assets, nothing to deploy.");
            }

            // Log the deployed files
            logDeployedFiles();

            return;
        }

        // Reached when remote assets are on or the asset manager is off.
        deployFromAssets();
    }

    /**
     * Only the flag changes. The old files remain until the next `deploy` clears the asset folder.
     */
    public void reset() {
        // The next deploy call will deploy again
        setDeployed(false);
    }
}
