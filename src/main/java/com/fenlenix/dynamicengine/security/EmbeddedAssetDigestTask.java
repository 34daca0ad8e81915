/*
 * Supplies the asset-hashing task with files from the app's packaged assets. listAssets walks the
 * asset tree under a root path breadth-first and collects every entry that
 * FileUtils.isAssetDirEmpty treats as a leaf. openStream then opens each of those names through
 * the same AssetManager. The base task calls listAssets before openStream, and openStream relies
 * on the assets field that listAssets sets, so that order must hold.
 */
package com.fenlenix.dynamicengine.security;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.FileUtils;

public class EmbeddedAssetDigestTask extends AssetDigestTask {

    protected Context context;

    protected String assetPath;

    protected AssetManager assets;

    public EmbeddedAssetDigestTask(
            String expectedDigest,
            AppLogger.ResultCallback<AssetDigestTask.DigestResult> callback,
            Context context,
            String path
    ) {
        super(expectedDigest, callback);
        this.context = context;
        this.assetPath = path;
    }

    @Override
    protected List<String> listAssets() throws IOException {
        // Fetched here rather than in the constructor, so openStream sees a null assets field
        // until listAssets has run.
        assets = context.getAssets();
        List<String> filenames = new ArrayList<>();
        LinkedList<String> queue = new LinkedList<String>();
        // clean up root path from trailing separator if needed
        if (assetPath.endsWith(File.separator)) {
            // Strips one trailing separator so "www/" and "www" give the same prefixes, e.g.
            // "www/index.html" rather than "www//index.html"; the field itself is changed.
            assetPath = assetPath.substring(0, assetPath.length() - 1);
        }
        queue.add(assetPath);
        while (queue.size() > 0) {
            String current = queue.removeFirst();
            String prepend = "";
            // An empty root lists the top of the asset tree, and names under it then get no
            // leading separator.
            if (!current.equals("")) {
                prepend = current + File.separator;
            }
            for (String filename : assets.list(current)) {
                // Entries that list no children are kept as files; the rest are queued and listed
                // later, so names come out breadth-first before the base class sorts them.
                if (FileUtils.isAssetDirEmpty(prepend + filename, assets)) {
                    if (!isExcluded(prepend + filename)) {
                        filenames.add(prepend + filename);
                    }
                } else {
                    queue.add(prepend + filename);
                }
            }
        }
        return filenames;
    }

    /**
     * Hook for subclasses that receives the relative asset path; here nothing is excluded.
     */
    protected boolean isExcluded(String path) {
        return false;
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected InputStream openStream(String path) throws IOException {
        return assets.open(path);
    }

}
