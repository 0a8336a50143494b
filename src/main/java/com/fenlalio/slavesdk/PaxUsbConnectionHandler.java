/*
 * Keeps one USB link to a PAX peer device through the PAX GL comm helper and turns the incoming
 * bytes into MPOSResponse objects for IPPSlaveCommunication. A single shared instance holds the
 * host, the open IComm, the reader thread and the IPPSlaveCommunication. connect rebuilds all of
 * them on a background thread and, once connected, starts ListenMPOSData; its constructor sends a
 * status command before its run loop begins reading frames that carry a two-byte length prefix. A
 * failed send tears everything down (cancel receive, stop reader, disconnect, reset) and calls
 * connect again.
 */
package com.fenlalio.slavesdk;

import android.util.Log;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class PaxUsbConnectionHandler implements UsbConnectionHandler {
    /**
     * Receive timeout set on the link when reading starts: 2 * 60 * 1000 = 120000 ms.
     */
    private static final int TRAN_TIMEOUT = 2 * 60 * 1000;
    /**
     * connect and reset replace this with a freshly created host; once a device is set, the same
     * object also serves as mCommunication.
     */
    private ICommUsbHost mManager;
    private ConnectionListener mConnectionListener;
    private IComm mCommunication;
    /**
     * Null until listenDataThread starts a reader; connect and reset drop the reference, while
     * stopping a reader only sets its flag.
     */
    private ListenMPOSData mListenThread = null;
    private ICommUsbHost.IUsbDeviceInfo mPaxDevice;
    /**
     * The reader creates this lazily and recreates it while frames arrive; connect and reset clear
     * it, so getIPPSlaveCommunication may return null between reconnects.
     */
    IPPSlaveCommunication mIPPSlaveCommunication = null;
    private static PaxUsbConnectionHandler instance;

    @Override
    public void setConnectionListener(ConnectionListener connectionListener) {
        mConnectionListener = connectionListener;

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PaxUsbConnectionHandler getInstance() {
        if (instance == null) {
            instance = new PaxUsbConnectionHandler();
        }
        return instance;
    }

    private PaxUsbConnectionHandler() {
        mManager = PaxGLComm.getInstance(POSHandler.getContext()).createUsbHost();
        // Turns off GL comm debug output for the whole library.
        GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
    }

    /**
     * Sets mPaxDevice to the first peer whose isPaxDevice is true; it stays null when the list is
     * empty or holds no PAX device.
     */
    private void getPeerDevice(){
        mPaxDevice = null;
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDevList = mManager.getPeerDevice();
        if (usbDevList.size() == 0) {

            return;
        }
        for (int i = 0; i < usbDevList.size(); i++) {
            if (usbDevList.get(i).isPaxDevice()) {
                mPaxDevice = usbDevList.get(i);
                break;
            }
        }
    }

    @Override
    public void connect() {
        connect(null);
    }
    @Override
    public void connect(final Runnable failRunnable){

        // Runs on a new thread so the caller returns at once; the outcome is reported only through
        // mConnectionListener and failRunnable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mCommunication != null)
                {
                    // Each teardown call has its own try, so a failure in cancelRecv or reset
                    // still lets disconnect run.
                    try {
                        mCommunication.cancelRecv();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mCommunication.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mCommunication.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(mListenThread != null){
                    // Only asks the old reader to stop; it leaves its loop after the current pass.
                    mListenThread.stopListening = true;
                }
                mCommunication = null;
                mListenThread = null;
                mIPPSlaveCommunication = null;

                // A fresh host on each attempt, so device settings from an earlier attempt do not
                // carry over.
                mManager = PaxGLComm.getInstance(POSHandler.getContext()).createUsbHost();
                getPeerDevice();
                // No PAX device: failRunnable runs, if given, and the listener gets no callback.
                if(mPaxDevice == null){
                    Log.d("COMM LOG", "PAX DEVICES NULL. RETURN.");
                    if(failRunnable != null){
                        failRunnable.run();
                    }
                    return;
                }
                mManager.setPaxSpecialDevice(true);
                mManager.setUsbDevice(mPaxDevice.getDevice(), null,0);
                mCommunication =  mManager;
                try {
                    Log.d("COMM LOG", "TRY TO CONNECT");
                    mCommunication.connect();
                    if(mConnectionListener != null){
                        // The listener hears of the connection before the reader is built, so the
                        // status command from ListenMPOSData goes out after this callback.
                        mConnectionListener.onConnected(null);
                    }
                    listenDataThread();
                } catch (CommException e) {
                    e.printStackTrace();
                    Log.d("COMM LOG", "FAIL TO CONNECT");
                    if(mCommunication != null){
                        // Drops the half-open link so isConnected returns false before
                        // failRunnable runs.
                        disconnect();
                    }
                    if(failRunnable != null){
                        failRunnable.run();
                    }
                }
            }
        }).start();
    }

    /**
     * Any exception triggers a full teardown and a new connect with no fail callback; the data is
     * not sent again.
     */
    @Override
    public void send(byte[] data) {
        try {
            Log.d("COMM LOG", "TRY SEND DATA");
            mCommunication.send(data);
        } catch (Exception e) {
            e.printStackTrace();
            // The receive is cancelled and the reader flagged before the link closes; reset then
            // clears every reference and makes a new host, so connect starts from nothing.
            cancelReceive();
            stopListening();
            disconnect();
            reset();
            connect();
        }
    }
    private void disconnect()
    {
        try {
            Log.d("COMM LOG", "DISCONNECT");
            if(mCommunication != null) {
                mCommunication.disconnect();

            }
            // Reached only when disconnect returns normally or no link was held.
            mCommunication = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the link, reader and slave-communication references and creates a new host; it does
     * not flag the old reader.
     */
    private void reset()
    {
        try {
            Log.d("COMM LOG", "RESET");
            mCommunication.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCommunication = null;
        mListenThread = null;
        mIPPSlaveCommunication = null;
        mManager = PaxGLComm.getInstance(POSHandler.getContext()).createUsbHost();
    }

    private  void cancelReceive(){
        try {
            Log.d("COMM LOG", "CANCEL RECEIVE");
            mCommunication.cancelRecv();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopListening()
    {
        try {
            Log.d("COMM LOG", "STOP LISTENING");
            mListenThread.stopListening = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        if(mCommunication == null)
            return false;

        return mCommunication.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
    }
    @Override
    public IPPSlaveCommunication getIPPSlaveCommunication(){
        return mIPPSlaveCommunication;
    }


    @Override
    public boolean getHasPrinter() {
        return mHasPrinter;
    }

    @Override
    public void setHasPrinter(boolean hasPrinter) {
        mHasPrinter = hasPrinter;
    }
    /**
     * True until setHasPrinter changes it; this class only stores the value.
     */
    boolean mHasPrinter = true;

    /**
     * Decodes the first bytesCount bytes as UTF-8 and replaces every character outside letters,
     * digits, space and the listed punctuation with '*'. For example, a 0x02 byte is logged as
     * '*'.
     */
    private void printResponse(byte[] response, int bytesCount) {
        byte[] meaningBytes = new byte[bytesCount];
        System.arraycopy(response, 0, meaningBytes, 0, bytesCount);
        String mposResponse = "";
        try {
            mposResponse = new String(meaningBytes, "UTF-8");
            mposResponse = mposResponse.replaceAll("[^\\dA-Za-z=><.,:;%#$&*\\-+!@^()\"{} ]", "*");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.log("MPOS RESPONSE", mposResponse);
    }

    /**
     * Synchronized, and a call does nothing while a reader is held. The ListenMPOSData constructor
     * runs on the calling thread, so its 350 ms sleep and status command happen before start.
     */
    private synchronized void listenDataThread(){
        if(mListenThread == null) {
            mListenThread = new ListenMPOSData();
            mListenThread.start();
        }
    }

    /**
     * Reader thread that polls the link and cuts the stream into length-prefixed frames until
     * stopListening is set.
     */
    private class ListenMPOSData extends Thread {
        boolean stopListening = false;

        public ListenMPOSData() {
            try {
                if (mIPPSlaveCommunication == null) {
                    mIPPSlaveCommunication = new IPPSlaveCommunication();
                }

                // Waits 350 ms, clears Utils.mTerminalReady, then sends the status command, all
                // before the run loop starts.
                Thread.sleep(350);
                Utils.mTerminalReady = false;
                CommandGetStatus commandGetStatus = new CommandGetStatus();
                commandGetStatus.sendCommand();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            Log.d("COMM LOG", "START LISTENING THREAD");
            final int sizeOfBuffer = 4096;
            byte[] buffer = new byte[sizeOfBuffer];
            byte[] sizeBuffer = new byte[sizeOfBuffer];

            int totalByteReceived = 0;

            // With no link, it asks for a new connect instead of reading, and this thread ends.
            if(mCommunication == null)
            {
                connect();
                return;
            }
            mCommunication.setRecvTimeout(TRAN_TIMEOUT);
            while (!stopListening) {
                try {
                    // Non-blocking poll; an empty result leads to a 200 ms sleep before the next
                    // poll.
                    byte[] received = mCommunication.recvNonBlocking();

                    if (received.length > 0) {
                        // A chunk that would run past the 4096-byte buffer makes arraycopy throw,
                        // and the catch below drops everything buffered.
                        System.arraycopy(received, 0, buffer, totalByteReceived, received.length);

                        totalByteReceived += received.length;
                        // The first two bytes hold the message length. Each whole message is
                        // handed on; bytes past it are kept as the start of the next one.
                        while (totalByteReceived >= 2) {
                            // The length comes from hex-encoding the prefix and parsing its first
                            // four hex characters in base 16, e.g. "001A" gives 26. The length
                            // counts the two prefix bytes, since totalByteReceived, which includes
                            // them, is compared against it.
                            System.arraycopy(buffer, 0, sizeBuffer, 0, 2);
                            String sizeHex = ByteArray.bytesToHex(sizeBuffer);
                            String lengthHex = sizeHex.substring(0, 4);
                            int waitingBytes = Integer.parseInt(lengthHex, 16);
                            // Incomplete frame: polls without sleeping for up to 5000 ms, then
                            // carries on with whatever has arrived.
                            if (totalByteReceived < waitingBytes) {
                                long endTime = System.currentTimeMillis() + 5000;
                                do {
                                    received = mCommunication.recvNonBlocking();

                                    System.arraycopy(received, 0, buffer, totalByteReceived, received.length);
                                    totalByteReceived += received.length;

                                } while (totalByteReceived < waitingBytes && System.currentTimeMillis() < endTime);
                            }
                            // A length below 2 treats the whole buffer as one message, and a
                            // timed-out wait yields a partial frame. Either way messageLength is
                            // at least 2, so each pass consumes bytes and the loop ends. Example:
                            // waitingBytes 26 with 40 bytes held gives 26 and leaves 14.
                            int messageLength = waitingBytes < 2 ? totalByteReceived : Math.min(waitingBytes, totalByteReceived);
                            printResponse(buffer, messageLength);
                            // Parsing starts after the two prefix bytes.
                            MPOSResponse response = MPOSResponse.Parse(buffer, 2, messageLength);
                            if (mIPPSlaveCommunication == null) {
                                mIPPSlaveCommunication = new IPPSlaveCommunication();
                            }
                            mIPPSlaveCommunication.processData(response);

                            totalByteReceived -= messageLength;
                            // Moves the leftover bytes to the front; the copy stays 4096 long and
                            // is zero-filled past the old data.
                            buffer = Arrays.copyOfRange(buffer, messageLength, messageLength + sizeOfBuffer);
                        }
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // Any failure in receiving, parsing or processing discards the partial data,
                    // and the loop keeps running until flagged.
                    e.printStackTrace();
                    Log.d("COMM LOG", "CLEAN BUFFER");
                    totalByteReceived = 0;
                    sizeBuffer = new byte[sizeOfBuffer];
                    buffer = new byte[sizeOfBuffer];
                }
            }
            Log.d("COMM LOG", "STOP LISTENING flag=" + stopListening);
        }
    }
}
