package com.fenlalio.slavesdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenlalio.slavesdk.serial.UsbId;

/**
 * Picks the USB handler for the attached terminal: the XGD handler when an XGD device is attached,
 * otherwise the PAX handler. Never returns null.
 */
class UsbHandlers {

    static UsbConnectionHandler getHandler() {
        UsbManager usbManager = (UsbManager) POSHandler.getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (isXgdDevice(device)) {
                    return XgdUsbConnectionHandler.getInstance();
                }
            }
        }
        return PaxUsbConnectionHandler.getInstance();
    }

    static boolean isXgdDevice(UsbDevice device) {
        return (device.getVendorId() == UsbId.VENDOR_NEXGO && device.getProductId() == UsbId.K3R0)
                || (device.getVendorId() == UsbId.VENDOR_NEXGO_DEBUG && device.getProductId() == UsbId.K3R0_DEBUG);
    }
}
