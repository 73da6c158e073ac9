/*
 * Checks a USB device's vendor and product IDs against a fixed list of pairs. A null device, or
 * any pair not in the list, gives false.
 */
package usb.devices;

import android.hardware.usb.UsbDevice;

public class SupportedUsbDevices {
    /**
     * Each entry is {vendorId, productId}.
     */
    public static final int[][] supportedDevices = new int[][]{
        new int[]{0x14ed, 0x3000},
        new int[]{0x04e8, 0xa051},
    };

    public static boolean isSupportedDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        for (int[] supported : supportedDevices) {
            if (supported[0] == vendorId && supported[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
