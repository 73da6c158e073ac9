// STAND-IN, not the real device: Robolectric shadow of UsbRequest for the StandInMicrophone's
// connection (ShadowStandInConnection). A queued request waits there for the next reply report.
package usbmic;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowStandInRequest {

    @RealObject
    public UsbRequest realRequest;

    public UsbDeviceConnection connection;
    public ByteBuffer buffer;
    public int length;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (connection == null) {
            return false;
        }
        this.buffer = buffer;
        this.length = length;
        ShadowStandInConnection shadow = Shadow.extract(connection);
        shadow.queue(realRequest);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    protected boolean cancel() {
        if (connection != null) {
            ShadowStandInConnection shadow = Shadow.extract(connection);
            shadow.cancel(realRequest);
        }
        return true;
    }

    @Implementation
    protected void close() {
        cancel();
        connection = null;
    }

    /**
     * Fills the buffer from its start; its position is then the number of bytes received.
     */
    public void complete(byte[] reply) {
        buffer.clear();
        buffer.put(reply, 0, Math.min(reply.length, Math.min(length, buffer.capacity())));
    }
}
