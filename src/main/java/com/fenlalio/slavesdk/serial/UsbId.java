/*
 * Holds four integer constants in release and debug pairs, in a class that cannot be instantiated.
 */
package com.fenlalio.slavesdk.serial;

public final class UsbId {
    private UsbId() {
        // Throwing also stops construction by reflection, which the private modifier alone does
        // not prevent.
        throw new IllegalAccessError("Non-instantiable class");
    }

    public static final int VENDOR_NEXGO = 10570;
    public static final int K3R0 = 12545;

    public static final int VENDOR_NEXGO_DEBUG = 11388;
    public static final int K3R0_DEBUG = 293;
}
