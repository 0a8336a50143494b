package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;

/**
 * HTTP client. Placeholder: not written yet.
 */
class HttpClient implements IHttpClient {
    HttpClient(Context context) {
    }
}
