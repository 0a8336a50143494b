package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * A link to a USB device, with this side as the USB host.
 */
public interface ICommUsbHost extends IComm {
    /**
     * A USB device found on the bus.
     */
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        ArrayList<UsbInterface> getDeviceInterfaces();

        boolean isPaxDevice();
    }

    /**
     * Lists the attached devices.
     */
    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * Chooses the device to connect to, its interface (null: chosen on connect) and the endpoint
     * transfer type.
     */
    void setUsbDevice(UsbDevice device, UsbInterface intf, int xferType);

    void setPaxSpecialDevice(boolean isPaxSpecial);
}
