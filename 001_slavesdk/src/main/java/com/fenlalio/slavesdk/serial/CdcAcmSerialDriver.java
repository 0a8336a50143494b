package com.fenlalio.slavesdk.serial;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver for a CDC-ACM USB serial device. Placeholder: it lists no port yet.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
