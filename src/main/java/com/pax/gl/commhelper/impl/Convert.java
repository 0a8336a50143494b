package com.pax.gl.commhelper.impl;

/**
 * Byte conversions used by the links.
 */
class Convert {
    /**
     * Byte order of a multi-byte value.
     */
    enum EEndian {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    private static final Convert INSTANCE = new Convert();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Convert() {
    }

    static Convert getInstance() {
        return INSTANCE;
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x12, (byte) 0xAB} gives "12AB"; null gives "".
     */
    String bcdToStr(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * The 4-byte int at offset in the given byte order.
     */
    int intFromByteArray(byte[] data, int offset, EEndian endian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = data[offset + (endian == EEndian.LITTLE_ENDIAN ? 3 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }
}
