/*
 * Copies and deletes files and directory trees on disk and copies trees out of the app's assets.
 * The recursive copy and delete methods handle one level at a time and call themselves for
 * subdirectories. Single files go through copyFile or copyAsset, which stream with
 * StreamUtils.copy and close both ends through closeQuietly. A failed close is logged rather than
 * thrown, and the checks before each copy or delete report failures as IOException or
 * FileNotFoundException.
 */
package com.fenlenix.dynamicengine.utils;

import android.content.res.AssetManager;

import app.io.StreamUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common file and asset helpers
 */

public class FileUtils {

    /**
     * Null targets are ignored and an IOException from close is only logged, so this fits finally
     * blocks where a second exception would hide the first.
     */
    public static void closeQuietly(Closeable target){
        if(target != null){
            try {
                target.close();
            }catch(IOException e){
                AppLogger.error("the stream was not closed successfully", e);
            }
        }
    }

    /**
     * Recreates fromDir's tree under toDir, creating toDir and any missing parents. Files with the
     * same names are overwritten, and entries that exist only in toDir are left in place.
     */
    public static void copyDirectory(File fromDir, File toDir, int bufferSize) throws IOException {
        if( !fromDir.exists()) {
            throw new IOException("the given source directory does not exist");
        }

        //detect if it is a file and not a directory
        if(fromDir.isFile()){
            throw new IOException("the given file(" + fromDir.getPath() + ") is not a directory, use copyFile instead");
        }

        if( !toDir.exists() ) {
            if( !toDir.mkdirs() ){
                throw new IOException("the function was unable to create the destination directory");
            }
        }

        String[] contents = fromDir.list();

        String separator = File.separator;
        for( String item : contents ){
            // An empty name would build a path pointing back at fromDir and recurse without end.
            if(!item.equals("")) {
                String itemPath = fromDir.getPath() + separator + item;
                File fromFile = new File(itemPath);
                File toFile = new File( toDir.getPath() + separator + item);
                if( fromFile.isDirectory() ){
                    copyDirectory(fromFile, toFile, bufferSize);
                }else{
                    copyFile(fromFile, toFile, bufferSize);
                }
            }
        }
    }

    /**
     * A name containing a dot is copied as one file; any other name is listed as an asset
     * directory. Example: copyAssets("www", dest) creates dest/www and recurses with
     * "www/index.html", which copyAsset writes to dest/www/index.html. For paths starting with
     * images, sounds or webkit, no directory is created and no entries are visited.
     */
    public static void copyAssets(String aFrom, String aTo, AssetManager manager) throws IOException {
        AppLogger.info("Copying Internal File: " + aFrom);
        if(aFrom.contains(".")) {
           copyAsset(aFrom, aTo, manager);
        } else {
            String[] assets = manager.list(aFrom);
            String destination = aTo + File.separator + aFrom;
            AppLogger.info("Path=" + destination);
            File dir = new File(destination);
            if (!dir.exists() && !aFrom.startsWith("images") && !aFrom.startsWith("sounds") && !aFrom.startsWith("webkit")) {
                if(!dir.mkdirs()){
                    AppLogger.info("Could not create dir " + destination);
                    throw new IOException("The app was unable to create the directory " + dir.getPath());
                }
            }
            for (int i = 0; i < assets.length; ++i) {
                // At the asset root aFrom is empty, so child names get no leading separator.
                String next = "";
                if( !aFrom.equals("")){
                    next = aFrom + File.separator;
                }
                if(!assets[i].equals("") &&
                        !aFrom.startsWith("images") && !aFrom.startsWith("sounds") && !aFrom.startsWith("webkit")){
                    copyAssets(next + assets[i], aTo, manager);
                }
            }
        }
    }

    /**
     * Gives false instead of throwing when the target is missing, and also when any delete fails.
     */
    public static boolean deleteQuietly( File aTarget ){
        try {
            return deleteRecursively(aTarget);
        } catch (FileNotFoundException e) {
        }
        return false;
    }

    /**
     * Children are deleted before the directory because File.delete removes only empty
     * directories. The walk stops at the first child that cannot be deleted, so part of the tree
     * may already be gone.
     */
    public static boolean deleteRecursively( File aTarget ) throws FileNotFoundException {
        if( !aTarget.exists() ){
            throw new FileNotFoundException("The file or directory "+aTarget.getPath()+" was not found during deletion");
        }
        if(aTarget.isDirectory()){
            String list[] = aTarget.list();
            // Delete each file contained in this directory
            for (String entry : list) {
                if( !deleteRecursively(aTarget.getPath()+File.separator+entry) ){
                    return false; // in case we can't delete one of the stored files inside this directory!
                }
            }
        }
        return aTarget.delete();
    }

    public static boolean deleteRecursively( String path ) throws FileNotFoundException {
        File file = new File(path);
        return deleteRecursively(file);
    }

    public static boolean isAssetDirEmpty(String path, AssetManager manager) throws IOException {
        String[] targetFiles = manager.list(path);
        return targetFiles == null || targetFiles.length == 0;
    }

    public static void copyFile(File fromFile, File toFile, int bufferSize) throws IOException {
        if ( !fromFile.exists()) {
            throw new IOException("the given file: "+fromFile.getPath()+" does not exist");
        }

        if( fromFile.isDirectory() ){
            throw new IOException("the given file: "+fromFile.getPath()+" is a directory, use copyDirectory instead");
        }

        FileInputStream from = null;
        FileOutputStream to = null;

        try {
            from = new FileInputStream(fromFile);
            // FileOutputStream creates toFile or truncates an existing one, and its parent
            // directory must already exist.
            to = new FileOutputStream(toFile);

            StreamUtils.copy(from, to, bufferSize);
        }catch(IOException e){
            // The catch only rethrows; the finally block closes both streams however the copy
            // ends.
            throw e;
        }finally{
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    protected static void copyAsset(String aFrom, String aTo, AssetManager manager) throws IOException {
        AppLogger.info("Copying: " + aFrom);
        // The asset is opened before the try, so a missing asset throws before any output file is
        // created. The destination's parent must exist, which copyAssets arranges for the
        // directories it creates.
        InputStream is = manager.open(aFrom);
        String destination = aTo + File.separator + aFrom;
        OutputStream os = null;
        try {
            os = new FileOutputStream( destination );
            StreamUtils.copy(is, os, 4096);
            // Closing here lets an error on flush or close surface as IOException; the finally
            // calls matter when the copy itself failed.
            is.close();
            os.flush();
            os.close();
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Like copyAsset, except that aTo is the full destination file path and not a directory joined
     * with the asset name.
     */
    public static void copyAssetToFile( String aFrom, String aTo, AssetManager manager) throws IOException {
        InputStream is = manager.open(aFrom);
        OutputStream os = null;
        try {
            os = new FileOutputStream(aTo);
            StreamUtils.copy(is, os, 4096);
            is.close();
            os.flush();
            os.close();
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

}
