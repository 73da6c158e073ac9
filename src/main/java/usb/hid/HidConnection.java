/*
 * Opens a USB device and finds its first interface that has both interrupt IN and OUT endpoints,
 * then claims it. It writes zero-padded 64-byte reports and reads incoming reports on a background
 * InputThread that keeps two UsbRequests queued. Each report with data is handed to ReportListener
 * on that thread. The one-argument-pair open(UsbManager, UsbDevice) opens the connection itself
 * and records it in ownConnection so that close() can close it. The overload that takes a caller's
 * connection leaves closing it to the caller. close() stops the reader before it releases the
 * interface.
 */
package usb.hid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HidConnection {
    // region Local Fields
    public UsbDevice device;
    public UsbDeviceConnection connection;
    /**
     * The connection open(UsbManager, UsbDevice) opened itself, which close() closes; null when the
     * caller's own connection is in use.
     */
    public UsbDeviceConnection ownConnection;
    /**
     * Kept between opens, so a later open reuses it and its endpoints without searching again;
     * only close() clears it.
     */
    public UsbInterface hidInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    /**
     * Called on InputThread, not on the thread that opened the connection.
     */
    public ReportListener reportListener;
    /**
     * Reused by every write; it is zero-filled first, so shorter data is padded with zeros and
     * longer data is cut at 64 bytes.
     */
    public byte[] writeBuffer = new byte[64];
    public InputThread inputThread;
    // endregion

    // region Inner Interfaces
    public interface ReportListener {
        void onReport(byte[] data, int nBytes);
    }
    // endregion

    // region Public Methods
    public void open(UsbManager usbManager, UsbDevice device) throws IOException {
        // open device
        ownConnection = usbManager.openDevice(device);
        open(device, ownConnection);
    }

    /**
     * Uses a connection the caller has already opened, and leaves closing it to the caller.
     */
    public void open(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        // Assigned before the null check, so after a failed open isOpen() is false because
        // connection is null.
        this.device = device;
        this.connection = connection;
        if (connection == null) {
            throw new IOException("Cannot open USB connection");
        }
        // find HID interface
        boolean isOpen;
        if (hidInterface != null) {
            isOpen = true;
        } else {
            outEndpoint = null;
            inEndpoint = null;
            isOpen = false;
            for (int ii = 0; ii < device.getInterfaceCount(); ++ii) {
                UsbInterface usbInterface = device.getInterface(ii);
                int nEndpoints = usbInterface.getEndpointCount();
                // An interface with fewer than two endpoints cannot have both an IN and an OUT
                // endpoint.
                if (nEndpoints >= 2) {
                    UsbEndpoint in = null, out = null;
                    for (int ie = 0; ie < nEndpoints; ++ie) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(ie);
                        // Only interrupt endpoints count. Within one interface the last endpoint
                        // found in each direction wins, and the break takes the first interface
                        // that has both.
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                out = endpoint;
                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                in = endpoint;
                            }
                        }
                    }
                    if ((in != null) && (out != null)) {
                        Log.i("HidConnection", "HID interface found");
                        this.hidInterface = usbInterface;
                        this.outEndpoint = out;
                        inEndpoint = in;
                        isOpen = true;
                        break;
                    }
                }
            }
            if (!isOpen) {
                Log.i("HidConnection", "No HID interface found");
            }
        }
        if (!isOpen) {
            throw new IOException("Cannot find HID interface");
        } else if (!connection.claimInterface(hidInterface, true)) {
            throw new IOException("Cannot claim HID interface");
        } else {
            // Any earlier reader is stopped first, so only one loop waits for requests on the
            // connection.
            if (inputThread != null) {
                stopInputThread();
            }
            inputThread = new InputThread();
            inputThread.start();
        }
    }

    public int write(byte[] data) {
        Arrays.fill(writeBuffer, (byte) 0);
        System.arraycopy(data, 0, writeBuffer, 0, Math.min(data.length, writeBuffer.length));
        if (isOpen()) {
            Thread.yield();
            // Sends all 64 bytes with a 50 ms timeout and returns the bulkTransfer result (bytes
            // sent, or negative on failure); it returns -1 when not open.
            return connection.bulkTransfer(outEndpoint, writeBuffer, 64, 50);
        }
        return -1;
    }

    public boolean isOpen() {
        return (device != null) && (connection != null) && (hidInterface != null);
    }

    public void close() {
        // The reader is stopped before the interface is released and the fields are cleared.
        stopInputThread();
        if (connection != null) {
            if (hidInterface != null) {
                connection.releaseInterface(hidInterface);
                hidInterface = null;
                outEndpoint = null;
                inEndpoint = null;
            }
            connection = null;
        }
        // Also after a failed open: the connection opened for it is closed here.
        if (ownConnection != null) {
            ownConnection.close();
            ownConnection = null;
        }
        device = null;
    }
    // endregion

    // region Inner Classes >> Input Thread
    public class InputThread extends Thread {
        /**
         * Volatile because stopInputThread sets it from another thread.
         */
        public volatile boolean stopped;
        public UsbRequest[] requests;
        public ByteBuffer[] buffers;
        /**
         * The smaller of the two max packet sizes, for example 64 and 64 gives 64; it is 0 if not
         * open.
         */
        public final int packetSize;

        public InputThread() {
            packetSize = isOpen() ? Math.min(inEndpoint.getMaxPacketSize(),
                    outEndpoint.getMaxPacketSize()) : 0;
        }

        public final void initializeBuffers() {
            // Reset here so that a failure below, which sets it true, ends the run loop.
            stopped = false;
            if ((connection != null) && (inEndpoint != null)) {
                // Two requests, so one can stay queued while the other's data is copied out.
                requests = new UsbRequest[2];
                buffers = new ByteBuffer[2];
                for (int ii = 0; ii < 2; ++ii) {
                    buffers[ii] = ByteBuffer.allocate(packetSize);
                    requests[ii] = new UsbRequest();
                    requests[ii].initialize(connection, inEndpoint);
                }
                for (int ii = 0; ii < 2; ++ii) {
                    if (!requests[ii].queue(buffers[ii], packetSize)) {
                        Log.e("HidConnection", "Error enqueueing USB buffer");
                        stopped = true;
                        break;
                    }
                }
            } else {
                Log.e("HidConnection", "InputThread.initializeBufferQueue(): no endpoint available");
                stopped = true;
            }
        }

        @Override
        public void run() {
            int ii;
            initializeBuffers();
            byte[] report = new byte[packetSize];
            while (!stopped) {

                try {
                    // Blocks until any queued request on this connection completes.
                    UsbRequest request = connection.requestWait();

                    for (ii = 0; ii < 2; ++ii) {
                        if (request == requests[ii]) {
                            // After completion the position equals the bytes received. The buffer
                            // is rewound, copied whole into report, and re-queued before the
                            // listener runs. report is reused for every packet, and empty packets
                            // are not delivered.
                            int len = buffers[ii].position();
                            ((Buffer) buffers[ii]).position(0);
                            buffers[ii].get(report);
                            requests[ii].queue(buffers[ii], packetSize);
                            if ((len != 0) && (reportListener != null)) {
                                reportListener.onReport(report, len);
                            }
                            break;
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e("HidConnection", "Internal errors on HidConnection.InputBuffer thread. Reinitialize buffers.");
                    for (ii = 0; ii < 2; ++ii) {
                        requests[ii].close();
                    }
                    // Requests are closed and recreated, and stopped is reset, so the loop
                    // continues with a fresh queue.
                    initializeBuffers();
                }
            }
            for (ii = 0; ii < 2; ++ii) {
                requests[ii].close();
            }
            Log.i("HidConnection", "InputThread.run() terminated");
        }
    }

    public final void stopInputThread() {
        if (inputThread != null) {
            inputThread.stopped = true;
            inputThread.interrupt();
            try {
                // Waits at most 250 ms, then drops the reference whether or not the thread has
                // ended.
                inputThread.join(250);
            } catch (Exception e) {
            }
            inputThread = null;
        }
    }
    // endregion
}
