package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;

/**
 * Serial port link. Placeholder: connect is not written yet.
 */
class CommSerialPort extends BaseComm implements ICommSerialPort {
    CommSerialPort(String ports, String params) {
    }

    @Override
    public void connect() throws CommException {
        throw new UnsupportedOperationException("serial port not written yet");
    }
}
