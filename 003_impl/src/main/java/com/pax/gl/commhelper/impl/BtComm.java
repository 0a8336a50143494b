package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

/**
 * Classic Bluetooth (RFCOMM) client, and the base of the BLE clients, which take its timeouts.
 * Placeholder: the classic link itself is not written yet, so its own connect and write-type
 * calls throw UnsupportedOperationException.
 */
class BtComm extends BaseComm implements ICommBt {
    BtComm(Context context, String identifier) {
        super(context);
    }

    @Override
    public void connect() throws CommException {
        throw new UnsupportedOperationException("classic Bluetooth link not written yet");
    }

    @Override
    public void setBleWriteType(WriteType writeType) {
        throw new UnsupportedOperationException("classic Bluetooth has no BLE write type");
    }

    @Override
    public int getBleWriteTypeSupported() {
        throw new UnsupportedOperationException("classic Bluetooth has no BLE write type");
    }
}
