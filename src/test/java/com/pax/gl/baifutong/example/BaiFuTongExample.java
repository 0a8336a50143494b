package com.pax.gl.baifutong.example;

import com.pax.gl.baifutong.api.GLBaiFuTongClient;
import com.pax.gl.baifutong.stubs.BaiFuTongPeer;

import org.junit.Test;

/** Sends a package to the stand-in peer (pack size 1024, frame size 16) and prints its reply. */
public class BaiFuTongExample {

    @Test
    public void sendAndPrintReply() throws Exception {
        BaiFuTongPeer peer = new BaiFuTongPeer(1024, 16);
        GLBaiFuTongClient client = new GLBaiFuTongClient(peer.line());

        client.send("hello from the client, in three frames".getBytes("UTF-8"));
        System.out.println("peer replied: " + new String(client.recv(), "UTF-8"));
    }
}
