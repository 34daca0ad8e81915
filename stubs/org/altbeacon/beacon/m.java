// Stand-in for AltBeacon's Identifier (obfuscated m): one beacon id, a UUID (id1 of an iBeacon) or
// a number from 0 to 65535 (major, minor).
package org.altbeacon.beacon;

import java.util.UUID;

public class m {
    private static final String UUID_PATTERN = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /** A UUID or an Integer. */
    private final Object value;

    private m(Object value) {
        this.value = value;
    }

    /** parse: a dashed UUID or a decimal number; anything else throws IllegalArgumentException. */
    public static m a(String id) {
        if (id.matches(UUID_PATTERN)) {
            return new m(UUID.fromString(id));
        }
        return a(Integer.parseInt(id));
    }

    /** fromInt */
    public static m a(int id) {
        if (id < 0 || id > 65535) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535");
        }
        return new m(id);
    }

    /** toInt */
    public int a() {
        return (Integer) value;
    }

    /** toUuid */
    public UUID e() {
        return (UUID) value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof m && value.equals(((m) other).value);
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
