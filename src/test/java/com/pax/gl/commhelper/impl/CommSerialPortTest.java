/*
 * Starts socat to make two linked pseudo-terminals, reads their device paths from socat's log, and
 * opens a serial port on each. The test checks that bytes cross in both directions and that a
 * receive with a short timeout and nothing pending returns an empty array. It also checks that
 * opening a device that does not exist fails with error code 1. socat must be on the PATH.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two serial ports joined by a pseudo-terminal pair that socat makes.
 */
@RunWith(RobolectricTestRunner.class)
public class CommSerialPortTest {
    @Test
    public void portsExchangeOverPtyPair() throws Exception {
        PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
        // With "-d -d", socat logs each PTY it creates. Merging stderr into stdout lets one reader
        // see that log. The "raw,echo=0" options pass bytes unchanged and do not echo them back.
        Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
                .redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
            Pattern pty = Pattern.compile("PTY is (\\S+)");
            List<String> ptys = new ArrayList<>();
            // Lines are read until two "PTY is <path>" matches have been found, one for each end
            // of the pair.
            while (ptys.size() < 2) {
                Matcher m = pty.matcher(log.readLine());
                if (m.find())
                    ptys.add(m.group(1));
            }
            ICommSerialPort a = comm.createSerialPort(ptys.get(0), "115200,8,n,1");
            // The two ends are given different speeds, parity and stop bits, and the exchange
            // below is still expected to match byte for byte.
            ICommSerialPort b = comm.createSerialPort(ptys.get(1), "9600,8,e,2");
            a.connect();
            b.connect();
            a.send("ping".getBytes());
            assertArrayEquals("ping".getBytes(), b.recv(4));
            b.send("pong".getBytes());
            assertArrayEquals("pong".getBytes(), a.recv(4));
            a.setRecvTimeout(50);
            // With nothing sent, the test expects the timeout to produce a zero-length array
            // rather than an exception.
            assertEquals(0, a.recv(1).length);
            a.disconnect();
            b.disconnect();
        } finally {
            // Destroying socat in finally stops it even when an assertion above fails.
            socat.destroy();
        }
        try {
            comm.createSerialPort("/dev/no-such-port", "115200,8,n,1").connect();
            fail("opened a missing port");
        } catch (CommException e) {
            assertEquals(1, e.getErrCode());
        }
    }
}
