package com.pax.gl.commhelper;

/**
 * Trust store and client certificate for SSL links.
 */
public interface ISslKeyStore {
}
