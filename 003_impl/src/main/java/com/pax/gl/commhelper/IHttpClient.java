package com.pax.gl.commhelper;

/**
 * An HTTP client.
 */
public interface IHttpClient {
}
