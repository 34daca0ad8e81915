package com.fenlenix.almasraf;

/**
 * Details on how the application was built.
 */
public final class BuildConfig {
    /** Holds when the application was built. */
    public static final long BUILD_TIME      = 1580218809665L;

    /** Holds the application ID of the application. */
    public static final String APPLICATION_ID = "ae.examplebank.mobileapp";

    /** Holds the build type of the build. */
    public static final String BUILD_TYPE    = "release";

    /** Holds the build flavors of the build, separate by a comma each. */
    public static final String FLAVOR        = "prodStore";

    /** Holds the version code of the application. */
    public static final int VERSION_CODE     = 110407000;

    /** Holds the version name of the application. */
    public static final String VERSION_NAME  = "1.4.7";

    /** Set to <code>true</code> if the build it done in debug, otherwise it is <code>false</code>. */
    public static final boolean DEBUG        = false;

}
