package com.fenlenix.dynamicengine.location.beacon;

import org.altbeacon.beacon.Identifier;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates information about an iBeacon region
 */
public class BeaconRegion {
    public Identifier beaconId;
    public Identifier major;
    public Identifier minor;
    public String regionId, welcomeMessage, goodbyeMessage;

    /**
     * Returns a string representation of this object
     *
     * @return string representation of the object
     */
    @Override
    public String toString() {
        return super.toString() + " region: " + regionId + " id: " + beaconId + " minor: " + minor + " major: " + major;
    }

    /**
     * Constructs a BeaconRegion from {@link org.json.JSONObject}
     *
     * @param json required JSON with the mandatory regionID field and the optional
     *             beaconID, minor, major, welcomeMessage and goodbyeMessage fields
     */
    public BeaconRegion(JSONObject json) {
        try {
            // A missing regionID throws IllegalArgumentException, not InvalidBeaconException.
            regionId = json.getString("regionID");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid json, must contain the regionID field.");
        }

        // A missing beaconID, a JSON null and the literal text "null" all leave beaconId null.
        String beaconIdText = json.optString("beaconID", "null");

        try {
            beaconId = beaconIdText.equals("null") ? null : Identifier.parse(beaconIdText);
            minor = parseId(json, "minor");
            major = parseId(json, "major");
            // A missing field and a JSON null both give null. Any other value is kept as its
            // string form.
            if(json.isNull("welcomeMessage")){
            	welcomeMessage = null;
            }
            else{
            	welcomeMessage = json.optString("welcomeMessage", null);
            }
            
        	if(json.isNull("goodbyeMessage")){
            	goodbyeMessage = null;
            }
            else{
            	goodbyeMessage = json.optString("goodbyeMessage", null);
            }
             
                    
        } catch (Exception e) {
            throw new InvalidBeaconException("The beacon ids are in an unvalid format.");
        }
    }

    /**
     * Convenient method to parse the ids.
     */
    private Identifier parseId(final JSONObject json, final String id) {
        // -1 marks "absent". A missing or non-numeric value, and -1 itself, all give null.
        int value = json.optInt(id, -1);
        if (value == -1) {
            return null;
        }
        return Identifier.fromInt(value);
    }

    public class InvalidBeaconException extends RuntimeException {
        public InvalidBeaconException(String msg) {
            super(msg);
        }
    }
}
