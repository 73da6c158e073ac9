package dsp.host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import dsp.update.DspUpdateException;

/**
 * Command channel to a USB device; open and sendImage report failures as DspUpdateException.
 */
public interface UsbChannel {

    // region Inner Interfaces
    interface ConnectionListener {
        void onProgress(int progress);

        void onError(String message);

        void onDisconnected();

        void onDone();
    }
    // endregion

    // region Methods
    void open(UsbManager manager, UsbDevice device) throws DspUpdateException;
    void setListener(ConnectionListener listener);
    void close();
    void sendImage(String path, byte[] key) throws DspUpdateException;
    // endregion
}
