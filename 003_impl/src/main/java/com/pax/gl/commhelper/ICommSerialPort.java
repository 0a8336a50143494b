package com.pax.gl.commhelper;

/**
 * A serial port link.
 */
public interface ICommSerialPort extends IComm {
}
