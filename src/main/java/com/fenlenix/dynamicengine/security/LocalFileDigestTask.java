/*
 * Supplies the asset-hashing task with files from a directory on the file system. listAssets walks
 * the tree under rootPath breadth-first and returns each regular file as a path that starts with
 * rootPath, and openStream opens those paths directly. Because returned names keep the rootPath
 * prefix, a relative root resolves against the process working directory in both steps.
 */
package com.fenlenix.dynamicengine.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.fenlenix.dynamicengine.utils.AppLogger;

public class LocalFileDigestTask extends AssetDigestTask {

    protected String rootPath;

    public LocalFileDigestTask(String expectedDigest, AppLogger.ResultCallback<DigestResult> callback, String path) {
        super(expectedDigest, callback);
        this.rootPath = path;
    }

    @Override
    protected List<String> listAssets() {
        List<String> filenames = new ArrayList<>();
        LinkedList<String> queue = new LinkedList<>();
        // clean up root path from trailing separator if needed
        if (rootPath.endsWith(File.separator)) {
            // Drops one trailing separator so "/data/www/" yields "/data/www/a.js" rather than a
            // doubled separator; the field is changed in place.
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        queue.add(rootPath);
        while (queue.size() > 0) {
            String current = queue.removeFirst();
            String prepend = "";
            if (!current.equals("")) {
                prepend = current + File.separator;
            }
            String[] directoryList = new File(current).list();
            // File.list returns null when the path is not a readable directory; such entries are
            // skipped without error.
            if (directoryList != null) {
                for (String filename : directoryList) {
                    File file = new File(current, filename);
                    // Anything that is not a regular file, directories included, is queued for
                    // listing; an entry that cannot be listed then yields null and adds nothing.
                    if (file.isFile()) {
                        // Unlike the stored name, the exclusion hook is given the absolute path.
                        if (!isExcluded(file.getAbsolutePath())) {
                            filenames.add(prepend + filename);
                        }
                    } else {
                        queue.add(prepend + filename);
                    }
                }
            }
        }
        return filenames;
    }

    protected boolean isExcluded(String absolutePath) {
        return false;
    }

    @Override
    protected InputStream openStream(String name) throws FileNotFoundException {
        return new FileInputStream(name);
    }

    @Override
    protected void cleanup() {
    }
}
