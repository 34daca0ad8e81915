/*
 * Opens a file in another app by sending `ACTION_VIEW` with a content uri from `FileProvider` and
 * a read grant. It first checks that some activity resolves the intent. `tryOpenFile` wraps
 * `openFile` and turns "no viewer" into false.
 */
package com.fenlenix.dynamicengine.filesystem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public class FileOpener {

    /**
     * Flags 0 lists all matching activities; one or more means the intent can be started.
     */
    private boolean canHandleIntent(Intent intent, Context context) {

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

        return activities.size() > 0;
    }

    public void openFile(Context context, File file, String mimeType) {

        // Get a content uri for the file
        String applicationId = context.getApplicationContext().getPackageName();
        // The authority has to match the provider declared for this package. `getUriForFile`
        // throws `IllegalArgumentException` for a file outside that provider's configured paths.
        String fileProviderAuthority = applicationId + ".fileprovider";
        Uri uriForFile = FileProvider.getUriForFile(context, fileProviderAuthority, file);

        // Open a new intent
        Intent viewerIntent = new Intent(Intent.ACTION_VIEW);
        viewerIntent.setDataAndType(uriForFile, mimeType);
        // The viewer gets read access to this one uri, so the file need not be readable by other
        // apps.
        viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Throwing here gives `tryOpenFile` one exception type for "no viewer" before
        // `startActivity` is tried.
        if (!canHandleIntent(viewerIntent, context)) {
            throw new ActivityNotFoundException();
        }
        // No `FLAG_ACTIVITY_NEW_TASK` is added, so `context` should be an Activity.
        context.startActivity(viewerIntent);
    }

    /**
     * Tries to open the provided file.
     *
     * @return whether the file could open or not.
     */
    public boolean tryOpenFile(Context context, File file, String mimeType) {

        // Only `ActivityNotFoundException` becomes false. For example, a file outside the
        // provider's paths still throws out of this method.
        try {
            openFile(context, file, mimeType);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
