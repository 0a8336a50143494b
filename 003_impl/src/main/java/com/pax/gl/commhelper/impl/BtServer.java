package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtServer;

/**
 * Bluetooth server. Placeholder: not written yet.
 */
class BtServer implements IBtServer {
    BtServer(Context context, int maxClients, IListener listener) {
    }
}
