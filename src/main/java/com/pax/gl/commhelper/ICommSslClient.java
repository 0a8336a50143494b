package com.pax.gl.commhelper;

/**
 * An SSL client link that trusts what its key store holds.
 */
public interface ICommSslClient extends IComm {
}
