package com.pax.gl.commhelper;

/**
 * A Bluetooth client link.
 */
public interface ICommBt extends IComm {
    /**
     * BLE write with response (default) or without.
     */
    enum WriteType {
        WRITE_TYPE_DEFAULT,
        WRITE_TYPE_NO_RESPONSE
    }

    void setBleWriteType(WriteType writeType);

    /**
     * Bit 1: write with response supported; bit 2: write without response supported.
     */
    int getBleWriteTypeSupported();
}
