package com.pax.gl.commhelper;

/**
 * An SSL client link.
 */
public interface ICommSslClient extends IComm {
}
