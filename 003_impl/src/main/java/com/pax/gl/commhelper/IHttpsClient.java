package com.pax.gl.commhelper;

/**
 * An HTTPS client.
 */
public interface IHttpsClient {
}
