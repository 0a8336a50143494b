package com.fenlalio.slavesdk.serial;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for a USB serial device and its ports.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
