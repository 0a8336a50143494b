package com.pax.gl.baifutong.api;

/**
 * Byte helpers for GLBaiFuTongClient: hex text for the logs and the 2-byte big-endian fields of a
 * frame header.
 */
class ByteUtils {

    private ByteUtils() {
    }

    /** Hex text of the bytes, e.g. {0x02, 0x1A} gives "021A". */
    static String bcd2Str(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0x0f, 16)).append(Character.forDigit(x & 0x0f, 16));
        }
        return sb.toString().toUpperCase();
    }

    /** The unsigned big-endian 2-byte value at off: lengths and numbers run 0..65535. */
    static int byteArray2Short(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }
}
