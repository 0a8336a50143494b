/*
 * Stand-in for the serial peer device that GLBaiFuTongClient talks to. It answers a sync request
 * with its pack and frame sizes, confirms each frame with ACK (NAK on a bad LRC or format),
 * reassembles a package and sends it back, framed the same way, as its reply. line() is the
 * caller's serial port joined to it in memory.
 */
package com.pax.gl.baifutong.stubs;

import com.pax.gl.baifutong.proto.inf.IProtoListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class BaiFuTongPeer {

    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte ETX_END = 0x03;

    private final int packSize;
    private final int frameSize;
    /** Bytes on their way to the client. */
    private final ArrayDeque<Byte> toClient = new ArrayDeque<>();

    private int packNo = 1000;
    /** The last frame taken of the package coming in, 0 before its first. */
    private int rxFrameNo;
    private final ByteArrayOutputStream rxData = new ByteArrayOutputStream();
    private byte[] lastPackage;

    /** The reply being sent: its data, how much is framed, the frame awaiting a confirm. */
    private byte[] txData;
    private int txOffset;
    private int txFrameNo;
    private byte[] txFrame;
    private int txTries;

    public BaiFuTongPeer(int packSize, int frameSize) {
        this.packSize = packSize;
        this.frameSize = frameSize;
    }

    /** The last whole package received. */
    public byte[] lastPackage() {
        return lastPackage;
    }

    /** The caller's serial port: what the client sends reaches the peer at once. */
    public IProtoListener line() {
        return new IProtoListener() {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void onSend(byte[] data) {
                receive(data);
            }

            @Override
            public byte[] onRecv(int length) {
                // Like a read that times out: fewer bytes when fewer are waiting.
                byte[] b = new byte[Math.min(length, toClient.size())];
                for (int i = 0; i < b.length; i++) {
                    b[i] = toClient.poll();
                }
                return b;
            }

            @Override
            public void onReset() {
                toClient.clear();
            }
        };
    }

    private void receive(byte[] f) {
        int len = f.length < 10 ? f.length : number(f, 6);
        byte lrc = 0;
        for (int i = 0; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        if (f[0] != 0x02 || f[1] != 0x01 || len + 10 != f.length || lrc != 0
                || (f[f.length - 1] != ETX_END && f[f.length - 1] != 0x17)) {
            if (txFrame != null) {
                resend();
            } else {
                write(frame(0, rxFrameNo + 1, new byte[]{NAK}, true));
            }
            return;
        }
        int pack = number(f, 2);
        int frameNo = number(f, 4);
        byte[] data = Arrays.copyOfRange(f, 8, 8 + len);
        if (pack == 1) {
            packNo = 1000;
            txFrame = null;
            rxFrameNo = 0;
            rxData.reset();
            byte[] sizes = new byte[8];
            for (int i = 0; i < 4; i++) {
                sizes[i] = (byte) (packSize >> (24 - 8 * i));
                sizes[4 + i] = (byte) (frameSize >> (24 - 8 * i));
            }
            write(frame(1, 1, sizes, true));
        } else if (pack == 0) {
            if (txFrame == null) {
                return;
            }
            if (frameNo != txFrameNo) {
                txFrame = null;
                write(frame(2, frameNo, new byte[0], true));
            } else if (data.length == 1 && data[0] == ACK) {
                nextFrame();
            } else {
                resend();
            }
        } else {
            txFrame = null;
            if (pack != packNo || (frameNo != rxFrameNo + 1 && frameNo != rxFrameNo)) {
                write(frame(2, frameNo, new byte[0], true));
                return;
            }
            write(frame(0, frameNo, new byte[]{ACK}, true));
            if (frameNo == rxFrameNo) {
                return;
            }
            rxFrameNo = frameNo;
            rxData.write(data, 0, data.length);
            if (f[f.length - 1] == ETX_END) {
                lastPackage = rxData.toByteArray();
                rxData.reset();
                rxFrameNo = 0;
                txData = lastPackage;
                txOffset = 0;
                txFrameNo = 0;
                nextFrame();
            }
        }
    }

    /** Frames the next part of the reply, or ends the reply after its last frame. */
    private void nextFrame() {
        if (txOffset == txData.length) {
            txFrame = null;
            packNo = (packNo + 1) & 0xffff;
            if (packNo == 0) {
                packNo = 1000;
            }
            return;
        }
        int n = Math.min(frameSize, txData.length - txOffset);
        txFrame = frame(packNo, ++txFrameNo, Arrays.copyOfRange(txData, txOffset, txOffset + n),
                txOffset + n == txData.length);
        txOffset += n;
        txTries = 1;
        write(txFrame);
    }

    /** Sends the awaited frame again, three sends in all, then drops the reply. */
    private void resend() {
        if (txTries++ < 3) {
            write(txFrame);
        } else {
            txFrame = null;
        }
    }

    private static int number(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static byte[] frame(int pack, int frameNo, byte[] data, boolean last) {
        byte[] f = new byte[data.length + 10];
        f[0] = 0x02;
        f[1] = 0x01;
        f[2] = (byte) (pack >> 8);
        f[3] = (byte) pack;
        f[4] = (byte) (frameNo >> 8);
        f[5] = (byte) frameNo;
        f[6] = (byte) (data.length >> 8);
        f[7] = (byte) data.length;
        System.arraycopy(data, 0, f, 8, data.length);
        for (int i = 0; i < data.length + 8; i++) {
            f[data.length + 8] ^= f[i];
        }
        f[data.length + 9] = last ? ETX_END : 0x17;
        return f;
    }

    private void write(byte[] f) {
        for (byte b : f) {
            toClient.add(b);
        }
    }
}
