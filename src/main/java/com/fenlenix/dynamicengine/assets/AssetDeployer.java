/*
 * Prepares the web assets at start up and keeps them in step with the server. start sets the
 * "Assets path" preference to the embedded copy, copies that copy to files/DEAssets unless the
 * stored asset version is already new enough, then sends an "appcheck" request. The reply picks a
 * store update, an asset download or the end of deployment. A download first moves the current
 * assets to files/backup; downloadResultHandler restores that backup on failure, or saves the new
 * version and verifies the files. Most paths end in finishDeployment, which deploys the database
 * and calls the DeploymentCallback. init must run before start, since it sets the context,
 * gateway, dialogs and base directory.
 */
package com.fenlenix.dynamicengine.assets;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.database.DatabaseDeployer;
import com.fenlenix.dynamicengine.factory.EngineFactory;
import com.fenlenix.dynamicengine.network.AssetVersionResult;
import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServerRequest;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.security.AssetDigestTask;
import com.fenlenix.dynamicengine.security.SecurityLoader;
import com.fenlenix.dynamicengine.security.integrity.AppLockScreen;
import com.fenlenix.dynamicengine.security.integrity.IntegrityCheckManager;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.FileUtils;
import com.fenlenix.dynamicengine.utils.Version;
import com.fenlenix.dynamicengine.dialog.ConfirmCallback;
import com.fenlenix.dynamicengine.dialog.ConfirmDialog;
import com.fenlenix.dynamicengine.dialog.NeutralDialog;
import com.fenlenix.dynamicengine.dialog.SpinnerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles deployment of embedded and downloaded assets
 *
 */
public class AssetDeployer implements DownloadListener, ResponseListener {

    private android.content.Context context;
    private String baseDir;
    /**
     * Created on first getInstance; every field stays null until init.
     */
    private static AssetDeployer instance = null;
    private ProgressDialog progressDialog;
    private SpinnerDialog progressHandler;
    private Version engineVersion;
    private DeploymentCallback callback;
    private ServiceGateway connector;
    private IntegrityCheckManager encryptedChecker;
    private SecurityLoader assetChecker;
    /**
     * Set by the private checkAssets when a check actually runs. checkListener calls it once and
     * clears it, and a later check replaces it.
     */
    private AppLogger.ResultCallback<Void> pendingCallback;

    private AssetDeployer() {
    }

    /**
     * Combines the server reply with the engine version from init and the stored asset version.
     */
    private UpdateInfo toAppCheckMessage(NetworkResponse msg) {
        Version assetVersion = getCurrentAssetVersion();
        return new UpdateInfo(msg, engineVersion, assetVersion);
    }

    private void saveAssetVersion(Version ver) {
        // Same key getCurrentAssetVersion reads, so isAssetsUpToDate sees the value right away.
        EnginePreferences.getInstance().setVersion("current asset version", ver);
    }

    private void checkAssets(final AppLogger.ResultCallback<Void> callback, final AppLogger.ResultCallback<AssetDigestTask.DigestResult> listener) {

        // With the integrity check off, the callback gets null at once and the digest listener is
        // never called.
        if (!AppConfig.getInstance().isAssetIntegrityCheck()) {
            if (callback != null)
                callback.onResult(null);
            return;
        }
        pendingCallback = callback;

        SecurityLoader.SourceType sourceType = isAssetsUpToDate() ?
                SecurityLoader.SourceType.Local : SecurityLoader.SourceType.Embedded;

        String path = isAssetsUpToDate() ?
                AssetPaths.getAssetBasePath(context).replace("file://", "") : "DEAssets";

        assetChecker.load(sourceType, path, listener);

    }

    /**
     * Simply checks assets
     */
    private void checkAndFinish(final AppLogger.ResultCallback<Void> callback) {
        checkAssets(callback, new AppLogger.ResultCallback<AssetDigestTask.DigestResult>() {
            @Override
            public void onResult(AssetDigestTask.DigestResult result) {
                // Any status other than Error stores the computed digest; the callback then runs
                // whatever the status was.
                if (result.status != SecurityLoader.VerificationResult.Error)
                    assetChecker.saveHash(result.digest);
                if (callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * Get singleton instance
     *
     * @return instance
     */
    public static AssetDeployer getInstance() {
        if (instance == null)
            instance = new AssetDeployer();
        return instance;
    }

    /**
     * Determinate bar, not dismissible by the user; onDownloadStarted sets its maximum for each
     * download.
     */
    private void initProgressDialog() {
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(AppConfig.getInstance().getDownloadMessage());
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle(AppConfig.getInstance().getWaitMessage());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
    }

    /**
     * baseDir ends with a separator (see init), so this is the DEAssets folder inside the app's
     * files directory.
     */
    private String getDownloadPath() {
        return baseDir + "DEAssets";
    }

    private String getBackupPath() {
        return baseDir + "backup";
    }

    private void verifyDownloadedAssets() {
        checkAndFinish(new AppLogger.ResultCallback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                finishDeployment();
            }
        });
    }

    /**
     * The current download folder is deleted before the rename, so when the rename fails neither
     * copy may remain, which is why the caller then points the path at the embedded assets.
     */
    private boolean restoreBackupAssets() {
        //was not able to download the assets successfully, we need to restore the assets
        AppLogger.info("Trying to restore backup assets");

        File assetFile = new File(getDownloadPath());
        File backupFile = new File(getBackupPath());

        FileUtils.deleteQuietly(assetFile);

        if (backupFile.renameTo(assetFile)) {
            AppLogger.info("the assets where switched to the backup, successfully");
        } else {
            return false;
        }

        return true;
    }

    /**
     * End point of deployment paths: deploys the database, hides the spinner, then lets the caller
     * continue. progressHandler exists only after init.
     */
    private void finishDeployment() {
        //deploy database
        DatabaseDeployer.getInstance().deploy();
        this.progressHandler.hideSpinner();

        //the deployment is done, we can finish the splash screen
        if (callback != null) callback.onFinished();
    }

    /**
     * Receives the outcome of the "assetdld" request sent by downloadAssets.
     */
    private ServiceGateway.ResultHandler downloadResultHandler = new ServiceGateway.ResultHandler() {
        @Override
        public void onResult(AssetVersionResult result) {
            if (!result.isSuccess()) {
                // If the backup cannot be restored, the stored version is reset to zero and the
                // page is pointed back at the embedded assets.
                if (!restoreBackupAssets()) {
                    AppLogger.error("there was an error while trying to switch the current assets with the backup assets.");

                    saveAssetVersion(Version.zero());
                    EnginePreferences.getInstance().setString("Assets path", "file:///android_asset/DEAssets");
                }

                finishDeployment();
                return;
            }

            Version newVersion = result.getVersion();

            // Saved before the checks below, so the new version stays stored even if the integrity
            // check then fails.
            saveAssetVersion(newVersion);

            //removes backup directory when all was a success
            AssetBackup.removeDirectory(getBackupPath());

            //reset database
            DatabaseDeployer.getInstance().reset();

            //Force the digest check before deploying and only applies this when use encrypt archive option
            if (AppConfig.getInstance().isAssetEncryption() && AppConfig.getInstance().isArchiveIntegrityCheck()) {
                // Runs only when both encryption and the archive check are on. On failure the lock
                // screen is shown and finishDeployment is not called, so the deployment callback
                // does not fire.
                encryptedChecker.check(new IntegrityCheckManager.CheckListener() {
                    @Override
                    public void onSuccess() {
                        verifyDownloadedAssets();
                    }

                    @Override
                    public void onFailure(SecurityLoader.VerificationResult error) {
                        AppLogger.error("Detected invalid downloaded assets");
                        showSecurityError();
                    }
                });
            } else{
                verifyDownloadedAssets();
            }
        }
    };

    private void showSecurityError() {
       AppLockScreen.getInstance().show(context);
    }

    private AppLogger.ResultCallback<AssetDigestTask.DigestResult> checkListener = new AppLogger.ResultCallback<AssetDigestTask.DigestResult>() {
        @Override
        public void onResult(AssetDigestTask.DigestResult result) {

            // Logged for every result, even when toasts are off.
            AppLogger.info("SECURITY_CRITICAL","Check assets result: " + result.status);

            if (AppConfig.getInstance().isAssetIntegrityCheck() && AppConfig.getInstance().isIntegrityToast()) {

                if (result.status == SecurityLoader.VerificationResult.Valid) {
                    Toast.makeText(context, "Assets are valid!", Toast.LENGTH_SHORT).show();
                }
                if (result.status == SecurityLoader.VerificationResult.Error) {
                    Toast.makeText(context, "Error while doing integrity check!", Toast.LENGTH_SHORT).show();

                }
                if (result.status == SecurityLoader.VerificationResult.Invalid) {
                    Toast.makeText(context, "Invalid assets!", Toast.LENGTH_SHORT).show();

                }
            }
            // Runs the waiting callback once, whatever the status, and clears it so a later result
            // does not call it again.
            if (pendingCallback != null) {
                pendingCallback.onResult(null);
                pendingCallback = null;
            }
        }
    };


    /**
     * Opens the file at the specified location
     *
     * @param uri local or assets url
     * @return input stream
     */
    public InputStream openAssetStream(String uri) {

        // A null or empty uri returns null rather than throwing.
        if (uri == null || uri.isEmpty()) {
            AppLogger.error("getFileByURI: Invalid uri", "uri is null or empty");
            return null;
        }

        //check if not is a localStorage
        if (!AppConfig.getInstance().isAssetManagerEnabled()) {
            try {
                String newUri = uri.replace("file:///android_asset/", "");
                AppLogger.debug("getFileByUri ", "newUri: " + newUri);
                return context.getAssets().open(newUri);
            } catch (Exception em) {
                AppLogger.debug("getFileByURI exception", em.getMessage(), em);
                return null;
            }
        } else {
            try {
                String newUri = uri.replace("file://", "");
                File mFile = new File(newUri);
                if (!mFile.exists()) {
                    AppLogger.error("File not exists", "path" + newUri);
                }

                return new FileInputStream(mFile);
            } catch (Exception em) {
                AppLogger.debug("getFileByURI exception", em.getMessage(), em);
                return null;
            }
        }
    }

    @Override
    public void onDownloadSucceeded() {

        // The bar gives way to the spinner while downloadResultHandler finishes the work.
        if (AppConfig.getInstance().isDownloadProgressShown()) {
            //No progress needed when "downloading" locally
            progressDialog.hide();
            this.progressHandler.showSpinner();
        }
    }

    @Override
    public void onDownloadStarted(int fileCount) {

        if (AppConfig.getInstance().isDownloadProgressShown()) {
            //update the maximum total location
            this.progressDialog.setMax(fileCount);
            this.progressDialog.setProgress(0);
            // Hidden so only the progress bar shows during the download.
            if (progressHandler.isShowing())
                this.progressHandler.hideSpinner();
            this.progressDialog.show();
        }
    }

    public void init(android.content.Context context) {
        // The gateway reports back to this object, which acts as its download and response
        // listener.
        this.connector = EngineFactory.createEngineFor(this, context);
        this.context = context;
        this.assetChecker = new SecurityLoader(context);

        // encryptedChecker stays null unless asset encryption is on, and each use of it checks the
        // same flag first.
        if (AppConfig.getInstance().isAssetEncryption())
            this.encryptedChecker = new IntegrityCheckManager(context);

        // The trailing separator lets getDownloadPath and getBackupPath append folder names
        // directly.
        baseDir = this.context.getFilesDir().getPath() + File.separator;
        progressHandler = new SpinnerDialog(context, AppConfig.getInstance().getLoadingText());

        initProgressDialog();
        //Set engine version
        engineVersion = Version.parse(getAppVersionName());
    }

    @Override
    public void onProgress(DownloadListener.Progress progress) {
        // Ignored until onDownloadStarted has shown the dialog.
        if (AppConfig.getInstance().isDownloadProgressShown() && progressDialog.isShowing()) {
            this.progressDialog.setProgress(progress.getCompleted());
        }
    }

    /**
     * Copies the embedded assets to the app's files directory if needed, then sends
     * an app check request to the server to find out whether updates are available.
     * <p>
     * If the embedded assets could not be deployed, simply call our callback.
     *
     * @param androidCallback android's callback
     */
    public void start(DeploymentCallback androidCallback) {

        this.callback = androidCallback;

        //First point the assets path to the embedded assets
        EnginePreferences.getInstance().setString("Assets path", "file:///android_asset/DEAssets");
        //Deploy embedded assets, then start running the appcheck process
        if (deployEmbeddedAssets()) {
            //point the assets path to the deployed copy
            EnginePreferences.getInstance().setString("Assets path", "file://" + getDownloadPath());
            // Reached only after a successful deploy. The reply arrives in onResponse, or in
            // onError, which ends deployment.
            runAppCheck();
        } else {
            // Could not deploy embedded assets
            finishDeployment();
        }
    }

    @Override
    public void onError(ServiceError error, RequestInfo request) {
        // Any gateway error ends deployment with the assets as they stand.
        finishDeployment();
    }

    @Override
    public void onResponse(NetworkResponse message, RequestInfo request) {

        // Only the "appcheck" reply is handled here; the download result goes to
        // downloadResultHandler.
        if (request.getToken().equals("appcheck")) {
            AppLogger.debug("Server result successful: " + message.getText());

            AppLogger.debug("Got the app check result.");

            UpdateInfo appMessage = toAppCheckMessage(message);

            handleAppCheckResult(appMessage);
        }
    }

    protected void handleAppCheckResult(final UpdateInfo info) {
        AppLogger.debug("Handling app check messages");

        // Priority is forced update, then optional engine update, then asset update. The forced
        // branch only opens the store and never calls finishDeployment, so the deployment callback
        // does not fire.
        if (info.forceUpdate) {
            //force store update
            new NeutralDialog(context).showResourceDialog(R.string.force_store_download_title, R.string.force_store_download_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(info.engineUrl));
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    });

        } else if (info.engineUpdateRequired) {
            // Accepting opens the store and ends here; declining goes on as if no engine update
            // had been offered.
            new ConfirmDialog(context).showResourceDialog(R.string.there_are_app_update_title,
                    R.string.there_are_app_update_message,
                    new ConfirmCallback() {
                        @Override
                        public void onPositive() {
                            AppLogger.debug("Going to app store: " + info.engineUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(info.engineUrl));
                            context.startActivity(intent);
                        }

                        @Override
                        public void onNegative() {
                            if (info.assetUpdateRequired) {
                                downloadAssets(info);
                            } else {
                                finishDeployment();
                            }
                        }
                    });
        } else if (!info.assetUpdateRequired) {
            // All up to date
            finishDeployment();
        } else {
            // Asset update available
            downloadAssets(info);
        }
    }

    /**
     * function called to check assets integrity
     * messages calls main listener if is registered
     *
     * @param callback the callback to be called when job is done. could be used to know when the check is over
     */
    public void checkAssets(final AppLogger.ResultCallback<Void> callback) {
        //if registered than should check properly for valid assets
        if (AppConfig.getInstance().isAssetEncryption() && AppConfig.getInstance().isArchiveIntegrityCheck() && callback != null) {
            // The archive check runs first only when encryption and the archive check are on and a
            // callback is given. On failure the lock screen is shown and the callback is not
            // called.
            encryptedChecker.check(new IntegrityCheckManager.CheckListener() {
                @Override
                public void onSuccess() {
                    AppLogger.debug("assetEncrypted onCheckSuccess");
                    checkAssets(callback, checkListener);
                }

                @Override
                public void onFailure(SecurityLoader.VerificationResult error) {
                    AppLogger.error("Check fail for error: " + error);
                    //show message
                    showSecurityError();
                }
            });
        } else {
            //if not registered on listener, simply checks assets
            checkAssets(callback, checkListener);
        }
    }

    /**
     * This function obtain a file from embedded assets path
     *
     * @param path the file path
     * @return InputStream of the file is exists
     */
    public InputStream openEmbeddedAsset(String path) {

        // Same prefix stripping as openAssetStream, but this always reads from the APK, whatever
        // the asset manager setting; an unreadable file gives null.
        String newUri = path.replace("file:///android_asset/", "");
        AppLogger.debug("getFileByUri ", "newUri: " + newUri);
        try {
            return context.getAssets().open(newUri);
        } catch (IOException em1) {
            AppLogger.info("getEmbeddedFile ", em1);
        }
        return null;
    }

    @Override
    public void onDownloadFailed() {
        // Same switch as on success; downloadResultHandler then decides whether to restore the
        // backup.
        if (AppConfig.getInstance().isDownloadProgressShown()) {
            //No progress needed when "downloading" locally
            progressDialog.hide();
            this.progressHandler.showSpinner();
        }
    }

    /**
     * Backs up the current assets and downloads the asset update from the server.
     */
    public void downloadAssets(UpdateInfo appMessage) {
        this.progressHandler.showSpinner();

        // The request carries the current asset version so the server can pick the update.
        String message = ServerMessages.buildDownloadRequest(getCurrentAssetVersion());

        String newPath = getDownloadPath();

        // Without a backup there is nothing to restore if the download fails, so deployment ends
        // with the current assets untouched.
        if (!AssetBackup.createBackup(newPath, getBackupPath(), 4096)) {
            finishDeployment();
            return;
        }


        ServerRequest req = new ServerRequest("assetdld", message, true);
        // Downloads into the live DEAssets folder. This object gets progress and response events,
        // and the final outcome goes to downloadResultHandler.
        connector.execute(req, newPath, downloadResultHandler, this, this);
    }

    /**
     * Get app version
     *
     * @return app version name
     */
    public String getAppVersionName() {
        // Falls back to an empty string when the package cannot be found.
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            return pInfo.versionName;
        } else {
            return "";
        }
    }

    public Version getCurrentAssetVersion() {
        return EnginePreferences.getInstance().getVersion("current asset version");
    }

    public boolean isAssetsUpToDate() {
        // With the asset manager off this is always false, so deployEmbeddedAssets copies the
        // assets on every start.
        if (!AppConfig.getInstance().isAssetManagerEnabled()) return false;
        return getCurrentAssetVersion().isAtLeast(AppConfig.getInstance().getVersion());
    }

    /**
     * Copies the embedded assets to the files directory unless assets at least as new are already deployed
     *
     * @return false if some error occurs else true
     */
    protected boolean deployEmbeddedAssets() {

        // Read only for the log messages below.
        Version currentVersion = getCurrentAssetVersion();
        boolean isUpToDate = isAssetsUpToDate();

        if (isUpToDate) {
            AppLogger.debug("No need to deploy assets v." + AppConfig.getInstance().getVersion().format() + ". Better assets (" + currentVersion.format() + ") are already deployed");
            return true;
        }
        AppLogger.info("Assets deployment started");

        // Delete all content of destination folder
        File assetsDestFolder = new File(getDownloadPath());
        // A failed delete is only logged and the copy still goes ahead.
        if (assetsDestFolder.exists()) {
            if (!FileUtils.deleteQuietly(assetsDestFolder)) {
                AppLogger.error("Failed to remove the old assets (" + currentVersion.format() + ") while deploying assets (" + AppConfig.getInstance().getVersion().format() + ")");
            }
        }

        boolean success = assetsDestFolder.mkdir();

        AppLogger.debug("Created asset directory: " + success);

        try {
            // Remove trailing separator if present
            String path = baseDir;
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }

            FileUtils.copyAssets("DEAssets", baseDir, context.getAssets());
        } catch (IOException e) {
            // Don't propagate the error: log it and report the failure
            AppLogger.info("Copy of the embedded assets to memory failed", e);
            // No version is saved on failure, so the next start tries the copy again.
            return false;
        }

        // reset the database
        DatabaseDeployer.getInstance().reset();

        // Storing the configured version makes isAssetsUpToDate true on later starts, so the copy
        // is skipped.
        saveAssetVersion(AppConfig.getInstance().getVersion());
        return true;
    }

    /**
     * Create and send the app check request to the server.
     */
    protected void runAppCheck() {
        AppLogger.debug("Executing app check.");
        // The spinner stays up until finishDeployment hides it.
        this.progressHandler.showSpinner();
        // The request carries both the engine and asset versions; the reply is matched by the
        // "appcheck" token in onResponse.
        String message = ServerMessages.buildAppCheckRequest(engineVersion, AssetDeployer.this.getCurrentAssetVersion());
        ServerRequest req = new ServerRequest("appcheck", message, true);
        connector.send(req, this);
    }

    public void checkAssetsNow() {
        // A null callback means the public checkAssets skips the archive check and goes straight
        // to the digest check.
        checkAssets(null);
    }
}
