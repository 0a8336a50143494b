package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;

/**
 * HTTPS client. Placeholder: not written yet.
 */
class HttpsClient implements IHttpsClient {
    HttpsClient(Context context, ISslKeyStore keyStore) {
    }
}
