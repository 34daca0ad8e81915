package com.fenlenix.dynamicengine.filesystem;

import android.support.v4.content.FileProvider;

/**
 * A FileProvider subclass that adds nothing of its own.
 */
public class SimpleFileProvider extends FileProvider {
}
