package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serial port link over the port's device file. connect opens it and applies the params with
 * stty (raw, baud, data bits, parity, stop bits); reads take only what the device holds, polling
 * every 10 ms until done, the receive timeout passes or recv is cancelled.
 */
class CommSerialPort extends StreamComm implements ICommSerialPort {
    private static final String TAG = CommSerialPort.class.getSimpleName();

    private final String port;
    private final String params;
    private FileInputStream in;
    private FileOutputStream out;

    CommSerialPort(String port, String params) {
        this.port = port;
        this.params = params;
    }

    /**
     * Opens the device and sets it up as far as the device allows (a pseudo-terminal takes no
     * parity); CommException(1) when the device cannot be opened, the params cannot be read or
     * stty cannot be run.
     */
    @Override
    public synchronized void connect() throws CommException {
        try {
            in = new FileInputStream(port);
            out = new FileOutputStream(port);
            Process stty = new ProcessBuilder(sttyCommand()).redirectErrorStream(true).start();
            if (stty.waitFor() != 0)
                GLCommDebug.warn(TAG, "stty could not apply all of " + params);
        } catch (Exception e) {
            GLCommDebug.error(TAG, "connect error: " + e);
            disconnect();
            throw new CommException(1, e.getMessage());
        }
    }

    /**
     * "115200,8,n,1" gives stty -F port raw -echo 115200 cs8 -parenb -cstopb.
     */
    private List<String> sttyCommand() {
        String[] fields = params.split(",");
        List<String> command = new ArrayList<>();
        command.add("stty");
        command.add("-F");
        command.add(port);
        command.add("raw");
        command.add("-echo");
        command.add(fields[0].trim());
        command.add("cs" + fields[1].trim());
        String parity = fields[2].trim().toLowerCase();
        command.add(parity.equals("n") ? "-parenb" : "parenb");
        if (!parity.equals("n"))
            command.add(parity.equals("o") ? "parodd" : "-parodd");
        command.add(fields[3].trim().equals("2") ? "cstopb" : "-cstopb");
        return command;
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return in != null ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    OutputStream getOutput() {
        return out;
    }

    @Override
    byte[] read(int max, int waitMs) throws CommException {
        return readAvailable(in, max, waitMs);
    }

    @Override
    public void disconnect() {
        cancelRecv();
        synchronized (this) {
            close(in);
            close(out);
            in = null;
            out = null;
        }
    }
}
