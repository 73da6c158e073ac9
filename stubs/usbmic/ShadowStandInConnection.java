// STAND-IN, not the real device: Robolectric shadow of UsbDeviceConnection that carries HID
// reports between the app and the StandInMicrophone plugged in for the connection's device.
// Commands written with bulkTransfer are answered at once; each reply fills the next queued
// UsbRequest, which requestWait then returns.
package usbmic;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection {

    @RealObject
    public UsbDeviceConnection realConnection;

    public final ArrayDeque<UsbRequest> queued = new ArrayDeque<>();
    public final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    public volatile boolean closed;

    public StandInMicrophone microphone() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StandInMicrophone.find(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        StandInMicrophone microphone = microphone();
        if (microphone != null) {
            microphone.connection = this;
            microphone.links.add(this);
        }
        return microphone != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        StandInMicrophone microphone = microphone();
        return microphone == null ? null : microphone.rawDescriptors();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInMicrophone microphone = microphone();
        if (microphone == null) {
            return -1;
        }
        byte[] report = new byte[length];
        System.arraycopy(buffer, offset, report, 0, length);
        List<byte[]> answer = microphone.answer(report, length);
        synchronized (this) {
            replies.addAll(answer);
            notifyAll();
        }
        return length;
    }

    /**
     * Blocks until a reply and a queued request meet; returns null when the reading thread is
     * interrupted.
     */
    @Implementation
    protected UsbRequest requestWait() {
        synchronized (this) {
            try {
                while (queued.isEmpty() || replies.isEmpty()) {
                    wait();
                }
            } catch (InterruptedException e) {
                return null;
            }
            UsbRequest request = queued.poll();
            byte[] reply = replies.poll();
            ShadowStandInRequest shadow = Shadow.extract(request);
            shadow.complete(reply);
            return request;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) {
        return requestWait();
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    public synchronized void queue(UsbRequest request) {
        queued.add(request);
        notifyAll();
    }

    /**
     * A report the device sends without a command, read like a reply.
     */
    public synchronized void push(byte[] report) {
        replies.add(report);
        notifyAll();
    }

    public synchronized void cancel(UsbRequest request) {
        queued.remove(request);
    }
}
