package com.fenlalio.slavesdk;

/**
 * How the SDK reaches the terminal. Anything other than BLUETOOTH goes through the USB handlers.
 */
public enum ConnectionType {
    BLUETOOTH,
    USB
}
