// Stand-in for AltBeacon's Region (obfuscated r): a unique id and up to three beacon ids, a null id
// matching any value. Regions are equal when their unique ids are.
package org.altbeacon.beacon;

public class r {
    private final String uniqueId;
    private final m id1;
    private final m id2;
    private final m id3;

    public r(String uniqueId, m id1, m id2, m id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    /** getUniqueId */
    public String d() {
        return uniqueId;
    }

    /** getId1 */
    public m a() {
        return id1;
    }

    /** getId2 */
    public m b() {
        return id2;
    }

    /** getId3 */
    public m c() {
        return id3;
    }

    /** Whether a beacon with these ids is in the region. */
    boolean matches(m beaconId1, m beaconId2, m beaconId3) {
        return (id1 == null || id1.equals(beaconId1)) && (id2 == null || id2.equals(beaconId2))
                && (id3 == null || id3.equals(beaconId3));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof r && uniqueId.equals(((r) other).uniqueId);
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
