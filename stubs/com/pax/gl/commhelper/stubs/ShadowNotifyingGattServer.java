// Stand-in for the Bluetooth stack's notification path of a GATT server under Robolectric: the
// stock ShadowBluetoothGattServer leaves notifyCharacteristicChanged to the framework, which fails
// without a bound Bluetooth service. This shadow accepts each notification and keeps the bytes,
// as the connected client would receive them.
package com.pax.gl.commhelper.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothGattServer.class)
public class ShadowNotifyingGattServer extends ShadowBluetoothGattServer {
    private final List<byte[]> notifications = new ArrayList<>();

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        notifications.add(characteristic.getValue().clone());
        return true;
    }

    /**
     * The values notified so far, one entry per notification.
     */
    public List<byte[]> getNotifications() {
        return notifications;
    }
}
