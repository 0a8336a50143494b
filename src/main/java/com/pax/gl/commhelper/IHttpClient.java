package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * An HTTP client.
 */
public interface IHttpClient {
    /**
     * Sends a request to url, a GET when data is null and a POST of data otherwise, and returns the
     * body of the response. CommException 1 when the connection fails, 2 when the data cannot be
     * sent, 3 when the response cannot be read or its status is not 2xx.
     */
    byte[] request(String url, byte[] data) throws CommException;
}
