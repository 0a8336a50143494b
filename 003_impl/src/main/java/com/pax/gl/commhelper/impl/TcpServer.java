package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ITcpServer;

/**
 * TCP server. Placeholder: not written yet.
 */
class TcpServer implements ITcpServer {
    TcpServer(Context context, int port, int maxClients, IListener listener) {
    }
}
