package com.fenlalio.slavesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: sets POSHandler up for USB with fresh USB handlers, and waits with the main looper's clock running. */
class UsbLinkSupport {

    static void setUpUsb() throws Exception {
        POSHandler.getInstance().setup(RuntimeEnvironment.getApplication(), ConnectionType.USB, Language.ENGLISH, Currency.EUR);
        // The handlers are singletons that keep their link and permission state: each test starts with new ones.
        for (Class<?> handler : new Class<?>[]{XgdUsbConnectionHandler.class, PaxUsbConnectionHandler.class}) {
            Field instance = handler.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Utils.mTerminalReady = false;
        Utils.mTransactionInProgress = false;
    }

    /** Connects as a USB app does and waits for the terminal's status, its certificates and its status again. */
    static void connect(TerminalRig rig) throws Exception {
        POSHandler.getInstance().connectDevice(RuntimeEnvironment.getApplication());
        await(() -> Utils.mTerminalReady && !Utils.mTransactionInProgress && rig.requests("GET_STATUS").size() >= 2);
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
