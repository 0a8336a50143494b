/*
 * Checks IpUtils' IPv4 recognition and address formatting, and RingBuffer's order, wrap-around and
 * overflow behaviour.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommUtilsTest {
    @Test
    public void onlyFourDecimalOctetsCountAsIpv4() {
        IpUtils ip = IpUtils.getInstance();
        assertTrue(ip.isIpv4("192.168.0.255"));
        // The cases are an octet over 255, too few octets, too many, a negative octet, letters, a
        // hostname and an empty string. Each host is passed as the assertion message so a failure
        // names it.
        for (String host : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "1.2.3.-4", "a.b.c.d", "localhost", ""})
            assertFalse(host, ip.isIpv4(host));
        // Surrounding spaces are trimmed and leading zeros are dropped from each octet, while a
        // hostname is only trimmed.
        assertEquals("10.0.1.20", ip.formatIpAddress(" 010.000.001.020 "));
        assertEquals("pos.example", ip.formatIpAddress(" pos.example "));
    }

    @Test
    public void ringBufferKeepsOrderAcrossTheWrapAndDropsWhatDoesNotFit() {
        RingBuffer ring = new RingBuffer(4);
        // Trace with capacity 4: writing 1,2,3 stores 3 bytes. Reading 2 bytes into offset 1 gives
        // {0,1,2} and leaves only 3. Writing 4,5,6,7 fits only 3 bytes, so 7 is dropped. The full
        // read returns 3,4,5,6 across the wrap, and the buffer is then empty, so the last read
        // returns 0.
        assertEquals(3, ring.write(new byte[] {1, 2, 3}, 3));
        byte[] two = new byte[3];
        assertEquals(2, ring.read(two, 1, 2));
        assertArrayEquals(new byte[] {0, 1, 2}, two);
        assertEquals(3, ring.write(new byte[] {4, 5, 6, 7}, 4));
        assertEquals(4, ring.available());
        assertArrayEquals(new byte[] {3, 4, 5, 6}, ring.read());
        assertEquals(0, ring.read(two, 0, 3));
    }
}
