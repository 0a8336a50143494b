package com.fenlalio.slavesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pax.gl.commhelper.impl.PaxGLComm;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: sets POSHandler up for USB with fresh USB handlers, and waits with the main looper's clock running. */
class UsbLinkSupport {

    static void setUpUsb() throws Exception {
        POSHandler.getInstance().setup(RuntimeEnvironment.getApplication(), ConnectionType.USB, Language.ENGLISH, Currency.EUR);
        Utils.mTerminalReady = false;
        Utils.mTransactionInProgress = false;
        closeLinks();
    }

    /**
     * Closes the links a test opened and drops the handlers and the PAX library, singletons that
     * keep their link, permission state and context: each test starts with new ones.
     */
    static void closeLinks() throws Exception {
        close(XgdUsbConnectionHandler.class, "disconnect");
        close(PaxUsbConnectionHandler.class, "stopListening", "disconnect");
        close(PaxGLComm.class);
    }

    private static void close(Class<?> singleton, String... closeMethods) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        Object handler = instance.get(null);
        if (handler instanceof UsbConnectionHandler && ((UsbConnectionHandler) handler).isConnected()) {
            for (String name : closeMethods) {
                Method method = singleton.getDeclaredMethod(name);
                method.setAccessible(true);
                method.invoke(handler);
            }
        }
        instance.set(null, null);
    }

    /** Connects as a USB app does and waits for the terminal's status, its certificates and its status again. */
    static void connect(TerminalRig rig) throws Exception {
        POSHandler.getInstance().connectDevice(RuntimeEnvironment.getApplication());
        await(() -> Utils.mTerminalReady && !Utils.mTransactionInProgress && rig.dataReceived >= 2);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (the reconnect loop posts delayed work). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
