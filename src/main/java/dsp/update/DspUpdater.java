package dsp.update;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import dsp.host.DspUpdateHost;
import dsp.host.UsbEvent;
import firmware.update.FwUpdater;
import firmware.update.FwUpdater.UpdateError;
import usb.hid.HidConnection;

import java.io.IOException;

/**
 * Sends DSP update commands over HID one at a time, waiting for each reply before sending the
 * next.
 */
public class DspUpdater implements DspUpdateHost, HidConnection.ReportListener {
    // region Local Fields
    public UsbManager usbManager;
    public HidConnection hidConnection;
    public UpdateThread updateThread;
    public UpdateListener updateListener;
    // endregion

    // region Constructor
    public DspUpdater(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.hidConnection = new HidConnection();
    }
    // endregion

    // region Public Methods
    public void stop() {
        // stop the update thread
        UpdateThread thread = updateThread;
        if (thread != null) {
            thread.abort();
        }
        // Also stops the HID input thread, so no further replies reach onReport.
        hidConnection.close();
    }
    // endregion

    // region OnReportListener Interface
    @Override
    public void onReport(byte[] data, int nBytes) {
        // analyse response: only the nBytes received
        String response = new String(data, 0, nBytes);
        // Any reply containing one of these markers aborts the update and reports
        // ERROR_UPDATE_DSP.
        if (response.contains("Failed") || response.contains("Invalid") || response.contains("No such command:")) {
            Log.w("DspUpdaterImpl", "DSP update cmd failed: " + response);
            // Cancel update thread and show error
            UpdateThread thread = updateThread;
            if (thread != null) {
                thread.abort();
            }
            // Notify listener
            if (updateListener != null) {
                updateListener.showError(UpdateError.ERROR_UPDATE_DSP);
            }
        }
        // acknowledge that we received a response to allow the update thread to continue
        UpdateThread thread = updateThread;
        if (thread != null) {
            thread.acknowledge();
        }
        // notify listener
        if (updateListener != null) {
            updateListener.update(response);
        }
    }
    // endregion

    // region Device Connection
    public void attachDevice(UsbEvent usbEvent) throws IOException {
        // The event must be a FwUpdater.UsbChannelAdapter, or the cast throws.
        FwUpdater.UsbChannelAdapter channelAdapter = (FwUpdater.UsbChannelAdapter) usbEvent;
        FwUpdater.UsbSession session = channelAdapter.outer;
        UsbDevice usbDevice = session.owner.usbDevice;
        // open a USB connection to the USB device
        this.hidConnection.open(usbManager, usbDevice);
        // Replies arriving before this line are skipped, because the input thread only delivers
        // reports while a listener is set.
        this.hidConnection.reportListener = this;
    }
    // endregion

    // region Update
    public void startUpdate(String[] commands) {
        // start DSP firmware update
        updateThread = new UpdateThread(commands);
        updateThread.start();
    }
    // endregion

    // region Local Methods
    public class UpdateThread extends Thread {
        public String[] commands;
        /**
         * Counts replies plus skipped lines. Each written command must get one reply before the
         * next is sent.
         */
        public int responsesReceived;
        public boolean cancelled;

        public UpdateThread(String[] commands) {
            this.commands = commands;
            responsesReceived = 0;
        }

        public void run() {
            cancelled = false;
            try {
                responsesReceived = 0;
                int i = 0;
                while (!cancelled && i < commands.length) {
                    String command = commands[i++].trim();
                    if (!command.isEmpty() && !command.startsWith("#")) {
                        // write command to USB
                        byte[] message = command.getBytes();
                        hidConnection.write(message);
                        if (updateListener != null) {
                            // Percent of lines consumed, e.g. line 3 of 12 gives 25.
                            updateListener.update(i * 100 / commands.length);
                        }

                        // wait for response, with a maximal delay of 5s to enter the next DSP command
                        long time = System.currentTimeMillis();
                        synchronized (UpdateThread.this) {
                            // Waits in 100 ms slices until replies catch up with i, the update is
                            // aborted, or 5 s pass. A timeout cancels the update, so finished is
                            // never sent.
                            while (!cancelled && responsesReceived < i) {
                                if (System.currentTimeMillis() - time < 5000) {
                                    try {
                                        UpdateThread.this.wait(100);
                                    } catch (InterruptedException ignore) {
                                    }
                                } else {
                                    // timeout
                                    if (updateListener != null) {
                                        updateListener.showError(UpdateError.ERROR_UPDATE_DSP);
                                    }
                                    cancelled = true;
                                }
                            }
                        }
                    } else {
                        // ignore empty lines and comments, they count as answered
                        if (updateListener != null) {
                            updateListener.update(i * 100 / commands.length);
                        }
                        // Skipped lines count as answered, so the count keeps pace with i.
                        responsesReceived++;
                    }
                }
            } finally {
                // finished is sent only for runs that were not cancelled. Timeouts and error
                // replies have already reported an error.
                if (!cancelled && updateListener != null) {
                    updateListener.finished();
                }
                // Cleared so stop and onReport no longer reach this thread, unless a new update
                // has replaced it.
                if (updateThread == this) {
                    updateThread = null;
                }
            }
        }

        public final void abort() {
            cancelled = true;
            // Interrupting and notifying wakes the wait at once, instead of after up to 100 ms. The
            // thread does not interrupt itself: when it stops its own update it goes on to the
            // next phase.
            if (Thread.currentThread() != this) {
                interrupt();
            }
            synchronized (UpdateThread.this) {
                UpdateThread.this.notifyAll();
            }
        }

        /**
         * Called from the HID input thread; it shares the lock with the wait loop.
         */
        public final void acknowledge() {
            synchronized (UpdateThread.this) {
                responsesReceived++;
                UpdateThread.this.notifyAll();
            }
        }
    }
    // endregion
}
