package com.fenlalio.slavesdk.serial;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * @param parity 0 for none
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] data, int timeoutMillis) throws IOException;

    /**
     * Reads what the device has sent, waiting up to timeoutMillis.
     *
     * @return the number of bytes read into dest, 0 when none came
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
