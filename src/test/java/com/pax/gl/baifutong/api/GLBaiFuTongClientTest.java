/*
 * Tests GLBaiFuTongClient against a BaiFuTongPeer that sends each package back as its reply. A
 * Line sits between client and peer: it counts the data frames and NAKs the client sends and flips
 * LRC bits when a test asks. This lets tests force resends, NAKs and lost ACKs. Each test then
 * checks the round-tripped bytes, the Line's counters, or the GLBaiFuTongException code.
 */
package com.pax.gl.baifutong.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pax.gl.baifutong.exception.GLBaiFuTongException;
import com.pax.gl.baifutong.proto.inf.IProtoListener;
import com.pax.gl.baifutong.stubs.BaiFuTongPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client against the stand-in peer, which sends each package back as its reply. */
@RunWith(RobolectricTestRunner.class)
public class GLBaiFuTongClientTest {

    /**
     * Twenty bytes; with this peer they take 3 data frames.
     */
    private static final byte[] DATA = "twenty bytes of data".getBytes();

    /**
     * Built fresh for each test, together with the Line and client below, so counters and package
     * numbers start over.
     */
    private final BaiFuTongPeer peer = new BaiFuTongPeer(64, 8);
    private final Line line = new Line(peer.line());
    private final GLBaiFuTongClient client = new GLBaiFuTongClient(line);

    @Test
    public void sendsPackageInSeveralFrames() throws Exception {
        client.send(DATA);

        assertArrayEquals(DATA, peer.lastPackage());
        assertEquals(3, line.dataFrames);
    }

    @Test
    public void receivesPackageInSeveralFrames() throws Exception {
        client.send(DATA);

        assertArrayEquals(DATA, client.recv());
    }

    @Test
    public void packageNumbersRunPast32767AndWrapTo1000() throws Exception {
        // Each package from 1000 to 65536 carries one byte, the low byte of i, and must come back
        // unchanged, so every package number on the way is exercised.
        for (int i = 1000; i <= 65536; i++) {
            byte[] data = {(byte) i};
            client.send(data);
            assertArrayEquals("package " + i, data, client.recv());
        }
    }

    @Test
    public void sendFailsOnTooLongDataAndOnThreeNaks() throws Exception {
        // 65 bytes are refused with -103.
        assertCode(-103, () -> client.send(new byte[65]));

        line.spoilData = 3;
        // All three data frames carry a bad LRC, so the send fails with -101 after 3 tries, which
        // dataFrames counts.
        assertCode(-101, () -> client.send(DATA));
        assertEquals(3, line.dataFrames);
    }

    @Test
    public void receiveNaksBadLrcAndFailsOnShortRead() throws Exception {
        // Nothing has been sent, so the read comes up short and fails with -104.
        assertCode(-104, client::recv);

        client.send(DATA);
        // The next 2-byte read gets a flipped bit; the client sends one NAK and still returns the
        // whole package.
        line.spoilRecvLrc = true;
        assertArrayEquals(DATA, client.recv());
        assertEquals(1, line.naks);
    }

    @Test
    public void lostAckRepeatsFrameThatIsAckedAgainOrRefusedInTheNextPackage() throws Exception {
        // The first ACK is lost, so the peer sends frame 1 again while frame 2 is awaited.
        client.send(DATA);
        line.spoilConfirms = 1;
        assertArrayEquals(DATA, client.recv());

        // The last frame's ACK is lost: its repeat is the next package's first read.
        byte[] one = {1};
        client.send(one);
        line.spoilConfirms = 1;
        assertArrayEquals(one, client.recv());
        // The repeated last frame is the next read, and that receive fails with -102.
        assertCode(-102, client::recv);
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertCode(int code, Call call) throws Exception {
        try {
            // If the call does not throw, fail raises an AssertionError, which the catch below
            // does not take.
            call.run();
            fail("expected " + code);
        } catch (GLBaiFuTongException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }

    /** The peer's line, counting what the client sends and spoiling the LRCs a test asks for. */
    private static class Line implements IProtoListener {
        private final IProtoListener peer;
        int spoilData;
        int spoilConfirms;
        boolean spoilRecvLrc;
        int dataFrames;
        int naks;

        Line(IProtoListener peer) {
            this.peer = peer;
        }

        @Override
        public boolean isConnected() {
            return peer.isConnected();
        }

        @Override
        public void onSend(byte[] data) throws GLBaiFuTongException {
            // Cloned so that spoiling never alters the client's own buffer.
            data = data.clone();
            // A confirm frame has zero in bytes 2 and 3; a nonzero byte 2 marks a data frame. A
            // confirm whose byte 8 is 0x15, the ASCII NAK, is counted as a NAK.
            boolean confirm = data[2] == 0 && data[3] == 0;
            if (confirm && data[8] == 0x15) {
                naks++;
            }
            if (data[2] != 0) {
                dataFrames++;
                if (spoilData > 0) {
                    spoilData--;
                    // Flips the second-to-last byte, which this Line treats as the LRC.
                    data[data.length - 2] ^= 1;
                }
            } else if (confirm && spoilConfirms > 0) {
                spoilConfirms--;
                data[data.length - 2] ^= 1;
            }
            peer.onSend(data);
        }

        @Override
        public byte[] onRecv(int length) throws GLBaiFuTongException {
            byte[] b = peer.onRecv(length);
            // Only a 2-byte read is spoiled, and only once, since the flag is cleared at once.
            if (length == 2 && spoilRecvLrc) {
                spoilRecvLrc = false;
                b[0] ^= 1;
            }
            return b;
        }

        @Override
        public void onReset() {
            peer.onReset();
        }
    }
}
