/*
 * Connects to a USB serial device picked by UsbHandlers.isXgdDevice, asks for USB permission
 * through a broadcast when needed, and turns the incoming byte stream into length-prefixed frames.
 * connect registers a receiver and starts internalConnect on a worker thread. That thread opens
 * the first port of a CdcAcmSerialDriver, starts a SerialInputOutputManager and tells the listener
 * it is connected. Each chunk from the IO manager goes to onNewData, which gathers bytes in a
 * shared buffer until a frame is complete and hands it as an MPOSResponse to the shared
 * IPPSlaveCommunication. send writes to the port and, if writing fails, tears the link down and
 * reconnects.
 */
package com.fenlalio.slavesdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.fenlalio.slavesdk.serial.CdcAcmSerialDriver;
import com.fenlalio.slavesdk.serial.SerialInputOutputManager;
import com.fenlalio.slavesdk.serial.UsbSerialDriver;
import com.fenlalio.slavesdk.serial.UsbSerialPort;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A process-wide singleton reached through getInstance; the buffer, port and permission state are
 * instance fields shared by connect, the IO callback and send.
 */
public class XgdUsbConnectionHandler implements UsbConnectionHandler {
    private static final String TAG = XgdUsbConnectionHandler.class.getSimpleName();

    private static final String INTENT_ACTION_GRANT_USB = "com.fenlalio.slavesdk.GRANT_USB";
    private static final int WRITE_WAIT_MILLIS = 2000;
    private static final int TRAN_TIMEOUT = 2 * 60 * 1000; //2min
    /**
     * Created once by listenDataThread after the first successful connect; the error path in send
     * only sets its stop flag.
     */
    private ListenMPOSData mListenThread = null;
    /**
     * Created lazily by newMessageAvailable or ListenMPOSData, so getIPPSlaveCommunication returns
     * null until one of them runs.
     */
    IPPSlaveCommunication mIPPSlaveCommunication = null;
    private UsbSerialPort usbSerialPort;
    private SerialInputOutputManager usbIoManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Moves from Unknown to Requested when permission is asked for, then to Granted or Denied from
     * the broadcast; nothing here sets it back to Unknown, so permission is asked at most once per
     * instance.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private boolean connected = false;
    private static XgdUsbConnectionHandler instance;
    private ConnectionListener mConnectionListener;

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * Synchronized so two threads calling at once get the same instance.
     */
    public synchronized static XgdUsbConnectionHandler getInstance() {
        if (instance == null) {
            instance = new XgdUsbConnectionHandler();
        }
        return instance;
    }

    private XgdUsbConnectionHandler() {
    }

    @Override
    public void connect() {
        connect(null);
    }

    @Override
    public void connect(Runnable failRunnable) {
        // An earlier receiver is unregistered first, so only one receiver, holding the newest
        // failRunnable, reacts to the grant broadcast.
        if (broadcastReceiver != null)
            POSHandler.getContext().unregisterReceiver(broadcastReceiver);
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The "permission" extra carries the user's answer. internalConnect runs again
                // either way, and on a denial openDevice fails and the failure branch runs.
                if (intent.getAction().equals(INTENT_ACTION_GRANT_USB)) {
                    usbPermission = intent.getBooleanExtra("permission", false) ? UsbPermission.Granted : UsbPermission.Denied;
                    internalConnect(failRunnable);
                }
            }
        };
        POSHandler.getContext().registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));

        // While permission is Requested, no connect is tried here. The receiver starts
        // internalConnect once the permission broadcast arrives.
        if (usbPermission != UsbPermission.Requested)
            internalConnect(failRunnable);
    }

    private void internalConnect(final Runnable failRunnable) {
        // All USB work runs on a new thread so connect returns at once; failRunnable runs on that
        // thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Find the attached Xgd device.
                UsbDevice device = null;

                UsbManager usbManager = (UsbManager) POSHandler.getContext().getSystemService(Context.USB_SERVICE);
                if (usbManager.getDeviceList().isEmpty()) {
                    Log.e(TAG, "connection failed: device not found");
                    if (failRunnable != null)
                        failRunnable.run();
                    return;
                }

                // The first matching device wins; if none matches, failure is reported without a
                // log line.
                for (UsbDevice d : usbManager.getDeviceList().values()){
                    if (UsbHandlers.isXgdDevice(d)) {
                        device = d;
                        break;
                    }
                }

                if (device == null){
                    if (failRunnable != null)
                        failRunnable.run();
                    return;
                }

                UsbSerialDriver driver = new CdcAcmSerialDriver(device);

                // Only the driver's first port is used.
                usbSerialPort = driver.getPorts().get(0);
                UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
                // Permission is asked for only while the state is Unknown and the device lacks it.
                // The thread then stops, and the receiver set up in connect calls internalConnect
                // again once the answer arrives.
                if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
                    usbPermission = UsbPermission.Requested;
                    PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(POSHandler.getContext(), 0, new Intent(INTENT_ACTION_GRANT_USB), 0);
                    usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
                    return;
                }
                // Reached when permission was already asked for or the open failed for another
                // reason; the log tells the two apart by checking permission again.
                if (usbConnection == null) {
                    if (!usbManager.hasPermission(driver.getDevice()))
                        Log.e(TAG, "connection failed: permission denied");
                    else
                        Log.e(TAG, "connection failed: open failed");
                    if (failRunnable != null)
                        failRunnable.run();
                    return;
                }

                try {
                    usbSerialPort.open(usbConnection);
                    usbSerialPort.setParameters(115200, 8, 1, 0);
                    // As the code reads it, the first two bytes of a frame give the whole frame
                    // length, including those two bytes. waitingBytes holds that length once it is
                    // known, and totalBytesReceived counts the bytes held in buffer.
                    usbIoManager = new SerialInputOutputManager(usbSerialPort, new SerialInputOutputManager.Listener() {
                        @Override
                        public void onNewData(byte[] data) {
                            // With fewer than two bytes held, the length is still unknown, so the
                            // chunk is stored and the length is read as soon as two bytes are in.
                            if (totalBytesReceived < 2) {
                                ensureBufferCapacity(totalBytesReceived + data.length);
                                System.arraycopy(data, 0, buffer, totalBytesReceived, data.length);
                                totalBytesReceived += data.length;

                                if (totalBytesReceived >= 2) {
                                    byte[] sizeBuffer = Arrays.copyOf(buffer, 2);
                                    String sizeHex = ByteArray.bytesToHex(sizeBuffer);
                                    String lengthHex = sizeHex.substring(0, 4);

                                    // The two bytes are read big-endian as four hex digits. For
                                    // example, 0x01 0x0A gives "010A", so waitingBytes is 266 and
                                    // the frame carries 264 bytes after the prefix.
                                    waitingBytes = Integer.parseInt(lengthHex, 16);

                                    // A length below 2 cannot cover its own prefix, so the held
                                    // bytes are dropped and reading starts over.
                                    if (waitingBytes < 2) {
                                        Log.e(TAG, "invalid message length: " + waitingBytes);
                                        reset();
                                        return;
                                    }

                                    ensureBufferCapacity(waitingBytes);

                                    if (totalBytesReceived == waitingBytes) {
                                        newMessageAvailable();
                                        reset();
                                        return;
                                    }

                                    // Example: with waitingBytes 5 and 8 bytes held, bytes 0 to 4
                                    // form the frame. Bytes 5 to 7 are copied out, the state is
                                    // reset, and they are fed back through onNewData as the start
                                    // of the next frame, which may itself contain more frames.
                                    if (totalBytesReceived > waitingBytes) {
                                        newMessageAvailable();
                                        byte[] partOfNewMessage = Arrays.copyOfRange(buffer, waitingBytes, totalBytesReceived);
                                        reset();
                                        onNewData(partOfNewMessage);
                                    }
                                }
                            } else {
                                // The chunk is appended whole; bytes past this message go on
                                // as the start of the next one.
                                ensureBufferCapacity(totalBytesReceived + data.length);
                                System.arraycopy(data, 0, buffer, totalBytesReceived, data.length);
                                totalBytesReceived += data.length;

                                // The length is known here, so completion is checked after every
                                // append, with the same split as above when a chunk runs past the
                                // end of the frame.
                                if (totalBytesReceived == waitingBytes) {
                                    newMessageAvailable();
                                    reset();
                                    return;
                                }

                                if (totalBytesReceived > waitingBytes) {
                                    newMessageAvailable();
                                    byte[] partOfNewMessage = Arrays.copyOfRange(buffer, waitingBytes, totalBytesReceived);
                                    reset();
                                    onNewData(partOfNewMessage);
                                    return;
                                }
                            }
                        }

                        @Override
                        public void onRunError(Exception e) {

                        }
                    });

                    // The IO manager runs on its own thread, and onNewData is called from there. The
                    // executor ends that thread once the manager stops.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(usbIoManager);
                    executor.shutdown();
                    Log.e(TAG, "connected");
                    // connected is set before the listener is told, so isConnected already returns
                    // true inside onConnected.
                    connected = true;
                    if (mConnectionListener != null) {
                        mConnectionListener.onConnected(null);
                    }
                    listenDataThread();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The USB connection is closed again before failing.
                    usbConnection.close();
                    if (failRunnable != null)
                        failRunnable.run();
                }
            }
        }).start();
    }

    /**
     * Framing state, used on the IO manager thread and also reset from the error path in send.
     */
    private byte[]  buffer = new byte[4096];
    private int     waitingBytes = 0;
    private int     totalBytesReceived = 0;

     private void newMessageAvailable(){
        printResponse(buffer, totalBytesReceived);
        // The frame is cut to waitingBytes, so bytes of a following frame never reach the parser;
        // the 2 matches the two-byte length prefix.
        MPOSResponse response = MPOSResponse.Parse(Arrays.copyOf(buffer, waitingBytes), 2, waitingBytes);
        if (mIPPSlaveCommunication == null){
            mIPPSlaveCommunication = new IPPSlaveCommunication();
        }
        mIPPSlaveCommunication.processData(response);
    }

    @Override
    public void send(final byte[] data) {
        try {
            usbSerialPort.write(data, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            e.printStackTrace();
            // The listen thread is flagged, the partial frame is dropped, the IO manager and port
            // are closed, and then a fresh connect starts on its own thread with no failure
            // callback.
            cancelReceive();
            stopListening();
            reset();
            disconnect();
            internalConnect(null);
        }
    }

    /**
     * A close error is ignored so the port field is still cleared; usbSerialPort stays null until
     * internalConnect sets it again.
     */
    private void disconnect() {
        connected = false;
        if (usbIoManager != null) {
            usbIoManager.stop();
        }
        usbIoManager = null;
        try {
            usbSerialPort.close();
        } catch (IOException ignored) {
        }
        usbSerialPort = null;
    }

    /**
     * A fresh 4096-byte buffer drops any growth made for a large frame.
     */
    private void reset() {
        waitingBytes = 0;
        totalBytesReceived = 0;
        buffer = new byte[4096];
    }

    /**
     * Grows the buffer to exactly the size asked for and keeps the bytes already held.
     */
    private void ensureBufferCapacity(int size) {
        if (buffer.length < size) {
            buffer = Arrays.copyOf(buffer, size);
        }
    }

    private void cancelReceive(){

    }

    /**
     * The catch also covers a listen thread that was never created, because mListenThread is then
     * null.
     */
    private void stopListening() {
        try {
            Log.d(TAG, "STOP LISTENING");
            mListenThread.stopListening = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public IPPSlaveCommunication getIPPSlaveCommunication() {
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
     * Defaults to true until setHasPrinter changes it.
     */
    boolean mHasPrinter = true;

    /**
     * Used only for logging: the held bytes are decoded as UTF-8, and any character outside
     * digits, letters, space and the listed punctuation becomes '*', so a zero byte in the length
     * prefix shows as a star.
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
     * Synchronized and null-checked, so the thread is created only on the first call; later calls
     * keep the existing one.
     */
    private synchronized void listenDataThread() {
        if (mListenThread == null) {
            mListenThread = new ListenMPOSData();
            mListenThread.start();
        }
    }

    private class ListenMPOSData extends Thread {
        boolean stopListening = false;

        /**
         * The work runs in the constructor, on the thread that calls listenDataThread: it waits
         * 350 ms, clears Utils.mTerminalReady and sends a status command before the thread is
         * started.
         */
        public ListenMPOSData() {
            try {
                if (mIPPSlaveCommunication == null) {
                    mIPPSlaveCommunication = new IPPSlaveCommunication();
                }
                Thread.sleep(350);
                Utils.mTerminalReady = false;
                CommandGetStatus commandGetStatus = new CommandGetStatus();
                commandGetStatus.sendCommand();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void run() {

        }
    }

    private enum UsbPermission {Unknown, Requested, Granted, Denied}
}
