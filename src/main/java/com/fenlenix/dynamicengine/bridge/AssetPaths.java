/*
 * Works out where the engine loads its web assets from, and manages an app-specific folder in the
 * external cache. getAssetBasePath picks a base from AppConfig flags. For a custom base it reads
 * the "Assets path" value from EnginePreferences, so EnginePreferences must be initialized first.
 * The static web view slot is shared state: Controller.notifyEvent reads it to run script in the
 * page.
 */
package com.fenlenix.dynamicengine.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.utils.Version;
import com.fenlenix.dynamicengine.view.BrowserView;

import java.io.File;
import java.io.IOException;

public class AssetPaths {

    /**
     * Holds the last view passed to setWebView and stays null until that call.
     */
    private static BrowserView webView;

    public static BrowserView getWebView() {
        return webView;
    }

    public static void setWebView(BrowserView wbView) {
        webView = wbView;
    }

    public static void purgeExternalCache(Activity activity){
        try {
            // True means the permission is missing, in which case nothing is deleted and only a
            // warning is logged.
            boolean result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if(result){
                AppLogger.warn("purgeExternalCacheDirectory fail: WRITE_EXTERNAL_STORAGE not granted");
                return;
            }
            // getExternalCacheSubdir creates the folder if it is absent, so the folder may be
            // created just before it is deleted. deleteDirectory removes the folder and everything
            // in it. Any failure, including the IOException cases of getExternalCacheSubdir, ends
            // in the catch below and is only logged.
            org.apache.commons.io.FileUtils.deleteDirectory(getExternalCacheSubdir(activity));
        } catch (Exception e) {
            AppLogger.info("Failed to purge the external cache directory. ", e);
        }
    }

    public static File getExternalCacheSubdir(Context context) throws IOException{
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))
            throw new IOException("No external storage mounted.");

        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir == null)
            throw new IOException("No external cache directory found.");

        // The folder is named after the process name, so a process named app.main gives <external
        // cache>/app.main.
        File appCacheDir = new File(externalCacheDir, context.getApplicationInfo().processName);
        // The result of mkdirs is not used; the isDirectory check below is what catches a failed
        // create or a plain file in the way.
        if(!appCacheDir.exists())
            appCacheDir.mkdirs();

        if(!appCacheDir.isDirectory())
            throw new IOException("Cannot create the external cache directory.");
        return appCacheDir;
    }

    /**
     * Precedence is tablet mode, then the remote assets URL, then the stored "Assets
     * path", then the bundled folder.
     */
    public static String getAssetBasePath(Context context) {
        String result = "";
        if(AppConfig.getInstance().isTabletMode()) {
            result = getMultiAssetBasePath(context);
        } else if(AppConfig.getInstance().isRemoteAssets()) {
            result = AppConfig.getInstance().getRemoteUrl();
        } else if(AppConfig.getInstance().isAssetManagerEnabled()) {
            result = getCustomAssetBase();
        } else {
            result = getDefaultAssetBase();
        }
        AppLogger.info("getAssetBasePath:'"+result+"'");
        return result;
    }

    public static String getCustomAssetBase() {
        // Returns an empty string when the key was never stored.
        return EnginePreferences.getInstance().getString("Assets path");
    }

    public static Version getAppVersion(Context context) {
        return Version.parse(getPackageVersionName(context));
    }

    private static String getPackageVersionName(Context context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A package that cannot be found yields an empty version name, which is then handed to
        // Version.parse.
        return pinfo != null ? pinfo.versionName: "";
    }

    public static String getDefaultAssetBase() {
        return "file:///android_asset/DEAssets";
    }

    private static String getMultiAssetBasePath(Context context) {
        String multiAssets = "";
        if (DeviceUtils.getScreenDiagonalInches(context) >= 6.5) {
            multiAssets = "/tablet";
        } else {
            multiAssets = "/smartphone";
        }

        String baseAssetsFolder;

        // Same fallback order as getAssetBasePath, without the tablet-mode branch.
        if(AppConfig.getInstance().isRemoteAssets()) {
            baseAssetsFolder = AppConfig.getInstance().getRemoteUrl();
        } else if (AppConfig.getInstance().isAssetManagerEnabled()) {
            baseAssetsFolder = EnginePreferences.getInstance().getString("Assets path");
        } else {
            baseAssetsFolder = getDefaultAssetBase();
        }

        String result = baseAssetsFolder + multiAssets;
        AppLogger.info("MultiAssetBasePath:'"+result+"'");
        return  result;
    }

}
