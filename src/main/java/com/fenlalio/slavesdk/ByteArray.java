package com.fenlalio.slavesdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte helpers for the terminal protocol.
 */
class ByteArray {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Splits data at each occurrence of separator. Empty pieces are left out, so null or empty
     * data gives an empty list.
     */
    static ArrayList<byte[]> split(byte[] separator, byte[] data) {
        ArrayList<byte[]> pieces = new ArrayList<>();
        if (data == null) {
            return pieces;
        }
        int start = 0;
        int i = 0;
        while (i <= data.length - separator.length) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + separator.length), separator)) {
                if (i > start) {
                    pieces.add(Arrays.copyOfRange(data, start, i));
                }
                i += separator.length;
                start = i;
            } else {
                i++;
            }
        }
        if (data.length > start) {
            pieces.add(Arrays.copyOfRange(data, start, data.length));
        }
        return pieces;
    }

    /**
     * Two upper-case hex digits per byte, no separators: {0x01, 0x2E} gives "012E".
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return hex.toString();
    }

    static byte[] toByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
