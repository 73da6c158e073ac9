// STAND-IN, not the real system: Robolectric's UsbManager shadow plus the permission dialog the
// system shows for a USB device. requestPermission remembers the app's PendingIntent, and
// StandInMicrophone.answerPermission plays the user's answer: it grants (or not) and sends the
// intent with the device and the result, as the system does.
package usbmic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

@Implements(UsbManager.class)
public class ShadowStandInUsbManager extends ShadowUsbManager {

    /** Permission requests waiting for an answer, by device name. */
    public final Map<String, PendingIntent> pendingRequests = new HashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        pendingRequests.put(device.getDeviceName(), pi);
    }

    /** Answers the device's pending request; false when the app asked for none. */
    public boolean answer(Context context, UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent pi = pendingRequests.remove(device.getDeviceName());
        if (pi == null) {
            return false;
        }
        if (granted) {
            grantPermission(device);
        }
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        pi.send(context, 0, result);
        return true;
    }
}
