package com.pax.gl.commhelper.impl;

/**
 * Fixed-size byte FIFO, shared by a writer thread (e.g. a GATT callback) and a reader. Writes
 * beyond the free space are dropped; reads never wait.
 */
class RingBuffer {
    private final byte[] buffer;
    private int head;
    private int count;

    RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    /**
     * Stores up to len bytes of data and returns how many were stored (fewer when full).
     */
    synchronized int write(byte[] data, int len) {
        int n = Math.min(len, buffer.length - count);
        for (int i = 0; i < n; i++) {
            buffer[(head + count + i) % buffer.length] = data[i];
        }
        count += n;
        return n;
    }

    /**
     * Moves up to len bytes into dest at offset and returns how many were moved, 0 when empty.
     */
    synchronized int read(byte[] dest, int offset, int len) {
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            dest[offset + i] = buffer[(head + i) % buffer.length];
        }
        head = (head + n) % buffer.length;
        count -= n;
        return n;
    }

    /**
     * Moves out everything buffered.
     */
    synchronized byte[] read() {
        byte[] out = new byte[count];
        read(out, 0, out.length);
        return out;
    }

    synchronized int available() {
        return count;
    }

    synchronized void reset() {
        head = 0;
        count = 0;
    }
}
