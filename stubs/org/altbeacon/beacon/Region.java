// Stand-in for AltBeacon's Region: a unique id and up to three beacon ids, a null id
// matching any value. Regions are equal when their unique ids are.
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    /** Whether a beacon with these ids is in the region. */
    boolean matches(Identifier beaconId1, Identifier beaconId2, Identifier beaconId3) {
        return (id1 == null || id1.equals(beaconId1)) && (id2 == null || id2.equals(beaconId2))
                && (id3 == null || id3.equals(beaconId3));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }
}
