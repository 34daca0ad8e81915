package com.fenlenix.dynamicengine.assets;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Interface that FileStorage instances have to implement. These classes tell the framework where the assets archive file has
 * to be created.
 */
public interface FileStorage {
	/**
	 * Constructs the abstract pathname of the given asset name.
	 * 
	 * @param name
	 *            name of the asset.
	 * @param context
	 *            the context that is used to create the file.
	 * @return the pathname of the given asset name.
	 * @throws IOException
	 *             if the file cannot be created.
	 */
	File createFile(String name, Context context) throws IOException;

	/**
	 * Returns the storage directory in which this object saves the assets.
	 * 
	 * @param context
	 *            the context that is used to get the storage.
	 */
	String getStoragePath(Context context);
}
