package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ISslKeyStore;

/**
 * Key store for SSL links. Placeholder: not written yet.
 */
class SslKeyStore implements ISslKeyStore {
    SslKeyStore(Context context) {
    }
}
