// Stand-in for the payment terminal's Bluetooth (RFCOMM) side: it joins a TerminalStandIn to the
// streams of Robolectric's shadow BluetoothSocket, so what the SDK writes reaches the terminal and
// the terminal's answers reach the SDK, one frame at a time.
package com.fenlalio.slavesdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TerminalBluetoothLink implements AutoCloseable {

    private final TerminalStandIn mTerminal;
    private final BluetoothSocket mSocket;
    private final Thread mThread;
    private volatile boolean mClosed;

    public TerminalBluetoothLink(TerminalStandIn terminal, BluetoothSocket socket) {
        mTerminal = terminal;
        mSocket = socket;
        mThread = new Thread(this::pump, "terminal-bluetooth");
        mThread.setDaemon(true);
        mThread.start();
    }

    private void pump() {
        InputStream fromSdk = shadowOf(mSocket).getOutputStreamSink();
        OutputStream toSdk = shadowOf(mSocket).getInputStreamFeeder();
        byte[] buffer = new byte[4096];
        try {
            while (!mClosed) {
                // Polled: a blocking pipe read would wait up to a second for a writer that does not flush.
                int n = fromSdk.available();
                if (n == 0) {
                    pause(5);
                    continue;
                }
                n = fromSdk.read(buffer, 0, Math.min(n, buffer.length));
                for (byte[] frame : mTerminal.receive(Arrays.copyOf(buffer, n))) {
                    // A terminal sends each answer on its own; wait until the SDK has read the last.
                    while (!mClosed && mSocket.getInputStream().available() > 0) pause(5);
                    toSdk.write(frame);
                    toSdk.flush();
                }
            }
        } catch (IOException e) {
            mClosed = true;
        }
    }

    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            mClosed = true;
        }
    }

    /** Drops the link: the SDK's reads end. */
    @Override
    public void close() throws IOException {
        mClosed = true;
        mThread.interrupt();
        shadowOf(mSocket).getInputStreamFeeder().close();
    }
}
