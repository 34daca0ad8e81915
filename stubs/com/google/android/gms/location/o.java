// Stand-in for Google Play services' GeofencingEvent (obfuscated o), read back from the extras the
// geofencing stand-in (s.GeofencingApi) puts in the intent it sends. An intent without them (or
// none) gives an event with no error, transition -1 and no geofences.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class o {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<k> geofences;

    private o(int errorCode, int transition, List<k> geofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
    }

    /** fromIntent */
    public static o a(Intent intent) {
        if (intent == null) {
            return new o(-1, -1, null);
        }
        List<k> geofences = null;
        ArrayList<Bundle> list = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (list != null) {
            geofences = new ArrayList<k>();
            for (Bundle bundle : list) {
                geofences.add(k.fromBundle(bundle));
            }
        }
        return new o(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    /** hasError */
    public boolean a() {
        return errorCode != -1;
    }

    /** getErrorCode */
    public int b() {
        return errorCode;
    }

    /** getGeofenceTransition: 1 enter, 2 exit */
    public int c() {
        return transition;
    }

    /** getTriggeringGeofences */
    public List<k> d() {
        return geofences;
    }
}
