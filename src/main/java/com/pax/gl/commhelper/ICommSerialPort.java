package com.pax.gl.commhelper;

/**
 * A serial port link. Its params are "baud,data bits,parity,stop bits", e.g. "115200,8,n,1",
 * with parity n (none), e (even) or o (odd).
 */
public interface ICommSerialPort extends IComm {
}
