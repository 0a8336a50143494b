package com.pax.gl.commhelper;

/**
 * An HTTPS client: an HTTP client whose connections trust what its key store holds.
 */
public interface IHttpsClient extends IHttpClient {
}
