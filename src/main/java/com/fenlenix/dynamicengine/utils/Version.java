/*
 * Holds a three-part numeric version, parses it from dotted text and compares versions field by
 * field, major first.
 */
package com.fenlenix.dynamicengine.utils;

public class Version {

    private int major;
    private int minor;
    private int patch;

    public Version() {
        this(0, 0, 0);
    }

    public Version(int aMajor, int aMinor, int aPatch) {
        major = aMajor;
        minor = aMinor;
        patch = aPatch;
    }

    public static Version parse(String aVersion) {
        if (aVersion != null) {
            // split drops trailing empty pieces, so "1.2." reads as 1.2.0, while "1..3" fails on
            // its empty middle piece. Any piece that is not an integer gives 0.0.0, because the
            // catch resets major and minor and the patch parse never completed. Null input, one
            // piece or more than three pieces also give 0.0.0.
            String[] versionPieces = aVersion.split("\\.");
            if (versionPieces.length == 3) {
                int aMajor = 0, aMinor = 0, aPatch = 0;
                try {
                    aMajor = Integer.parseInt(versionPieces[0]);
                    aMinor = Integer.parseInt(versionPieces[1]);
                    aPatch = Integer.parseInt(versionPieces[2]);
                } catch (NumberFormatException pe) {
                    aMajor = 0;
                    aMinor = 0;
                }
                return new Version(aMajor, aMinor, aPatch);
            } else if (versionPieces.length == 2) {
                int aMajor = 0, aMinor = 0;
                try {
                    aMajor = Integer.parseInt(versionPieces[0]);
                    aMinor = Integer.parseInt(versionPieces[1]);
                } catch (NumberFormatException pe) {
                    aMajor = 0;
                }

                return new Version(aMajor, aMinor, 0);
            }
        }
        
        return new Version();
    }

    public static Version zero(){
        return new Version(0, 0, 0);
    }

    public String format() {
        return major + "." + minor + "." + patch;
    }

    public void setMajor(int aMajor) {
        major = aMajor;
    }

    /**
     * Compares numbers, not text, so 1.9.0 is older than 1.10.0. Equal versions are not older, and
     * a null argument throws NullPointerException.
     */
    public boolean isOlderThan(Version aOtherVersion) {
        if (major < aOtherVersion.getMajor()) {
            return true;
        }
        if (major == aOtherVersion.getMajor()) {
            if (minor < aOtherVersion.minor) {
                return true;
            }
            if (minor == aOtherVersion.getMinor()) {
                if( patch < aOtherVersion.getPatch() ) return true;
            }
        }
        return false;
    }

    public int getMajor() {
        return major;
    }

    public void setMinor(int aMinor) {
        minor = aMinor;
    }

    public boolean isAtLeast(Version aOtherVersion) {
        //a.isAtLeast(b) is equivalent to !a.isOlderThan(b)
        return !isOlderThan(aOtherVersion);
    }

    public int getMinor() {
        return minor;
    }

    public void setPatch(int aPatch) {
        patch = aPatch;
    }

    public boolean isSameAs(Version aOtherVersion) {
        return getMajor() == aOtherVersion.getMajor() &&
               getMinor() == aOtherVersion.getMinor() &&
               getPatch() == aOtherVersion.getPatch();
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString(){
        return format();
    }

}
