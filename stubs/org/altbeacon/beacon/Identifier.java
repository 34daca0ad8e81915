// Stand-in for AltBeacon's Identifier: one beacon id, a UUID (id1 of an iBeacon) or
// a number from 0 to 65535 (major, minor).
package org.altbeacon.beacon;

import java.util.UUID;

public class Identifier {
    private static final String UUID_PATTERN = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /** A UUID or an Integer. */
    private final Object value;

    private Identifier(Object value) {
        this.value = value;
    }

    /** A dashed UUID or a decimal number; anything else throws IllegalArgumentException. */
    public static Identifier parse(String id) {
        if (id.matches(UUID_PATTERN)) {
            return new Identifier(UUID.fromString(id));
        }
        return fromInt(Integer.parseInt(id));
    }

    public static Identifier fromInt(int id) {
        if (id < 0 || id > 65535) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535");
        }
        return new Identifier(id);
    }

    public int toInt() {
        return (Integer) value;
    }

    public UUID toUuid() {
        return (UUID) value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && value.equals(((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
