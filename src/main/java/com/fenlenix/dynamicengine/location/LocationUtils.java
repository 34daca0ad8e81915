package com.fenlenix.dynamicengine.location;

import android.location.Location;

public class LocationUtils {

    /**
     * @return true if lcoation older than @minimumAllowedAgeInSec sec
     */
    public static boolean isOlderThan(Location location, long minimumAllowedAgeInSec) {
        // Age is measured against the device wall clock. With minimumAllowedAgeInSec 30, a fix
        // taken 31000 ms ago is older, while one taken exactly 30000 ms ago is not.
        return System.currentTimeMillis() - location.getTime() > minimumAllowedAgeInSec * 1000;
    }

    /**
     * Decides whether newLoc should replace oldLoc. A null newLoc never wins, and any newLoc beats
     * a null oldLoc. timeThrashHold is in the units of Location.getTime, milliseconds.
     */
    public static boolean isBetterLocation(Location oldLoc, Location newLoc, long timeThrashHold) {

        if (newLoc == null) {
            return false;
        }

        if (oldLoc == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLoc.getTime() - oldLoc.getTime();
        boolean isSignificantlyNewer = timeDelta > timeThrashHold;
        boolean isSignificantlyOlder = timeDelta < -timeThrashHold;

        // If the new location is more than the threshold newer than the current one, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than the threshold older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLoc.getAccuracy() - oldLoc.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = newLoc.getProvider().equals(oldLoc.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isSignificantlyNewer && !isLessAccurate) {
            return true;
        } else if (isSignificantlyNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
