package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

/**
 * SSL client link. Placeholder: connect is not written yet.
 */
class SslClient extends BaseComm implements ICommSslClient {
    SslClient(Context context, String host, int port, ISslKeyStore keyStore) {
        super(context);
    }

    @Override
    public void connect() throws CommException {
        throw new UnsupportedOperationException("SSL client not written yet");
    }
}
