/*
 * Finds an attached USB audio device with an audio-streaming interface, gets permission, opens a
 * connection and hands it to an AdvancedParamsDelegate engine, then relays the engine's events to
 * registered callbacks and a settings presenter. The constructor builds the engine, registers the
 * permission receiver and scans; a scan opens a device that already has permission or, for devices
 * not listed as known or supported, asks for it, and the receiver opens it once granted. Most
 * getters read straight from audioEngine, which close() and unregister() may null out until
 * restart() recreates it.
 */
package app.usb.audio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.audio.preset.DeviceSettingsPresenter;
import app.mic.control.MicSetupPresenter;
import usb.devices.SupportedUsbDevices;
import usb.devices.UsbProductIds;
import app.audio.dsp.AudioDeviceController;
import app.usb.params.AdvancedParamsDelegate;

import java.io.IOException;
import java.util.Iterator;

public class UsbAudioDevice extends DefaultAudioDevice {
    /**
     * The same action string is used for the permission PendingIntent and for the receiver's
     * filter, so grants only arrive while both match.
     */
    public static final String ACTION_USB_PERMISSION = "com.example.capture.audio.USB_PERMISSION";

    public Context context;
    /**
     * Fetched in scanDevices; hasUsbPermission, requestPermission and requestUsbPermission use it,
     * so a scan must have run first.
     */
    public UsbManager usbManager;
    /**
     * The USB device chosen by the last scan, or null; startStream needs it together with an open
     * connection.
     */
    public UsbDevice device;

    public UsbDeviceConnection connection;
    /**
     * True when the opened device's input terminal reports at least two channels; getChannelCount
     * turns it into 2 or 1.
     */
    public boolean stereoInput = false;
    /**
     * Most getters below dereference this without a null check, so they throw while it is null.
     */
    public AudioDeviceController audioEngine;
    /**
     * Set by setListener and cleared by clearListener; the event handler casts it to
     * DeviceSettingsPresenter and, in most methods, that presenter's view to MicSetupPresenter.
     */
    public AudioDeviceListener listener;
    /**
     * Whether permissionReceiver is registered: from the constructor or restart() until
     * unregister().
     */
    public boolean receiverRegistered;
    /**
     * Receives the system's answer to a permission request: every answer first goes to the
     * manager's recorders, and only a grant opens the device carried in the intent.
     */
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Locks the receiver object itself, so two broadcasts handled on different threads
                // cannot run this block at the same time.
                synchronized (this) {
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    AudioDeviceManager.INSTANCE.notifyRecorders(permission);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (permission) {
                        openUsbDevice(usbDevice);
                    }
                }
            }
        }
    };

    /**
     * Translates engine events into calls on the AudioDeviceCallback set and on the settings
     * presenter held in listener; each method reads listener once into a local and skips the
     * presenter part when it is null.
     */
    public class AudioEventHandler extends AudioEventAdapter {

        public void onDeviceReady() {
            // Callbacks hear first that the device has started, as in onLockChanged.
            for (AudioDeviceCallback cb : listeners) {
                cb.onStarted();
            }
            AudioDeviceListener listen = listener;
            if (listen != null) {
                MicSetupPresenter setup = (MicSetupPresenter) ((DeviceSettingsPresenter) listen).view;
                // Product 4113 triggers the delayed 4000 ms report whatever the vendor; otherwise
                // only vendor 5357 with product 4114 does, e.g. vendor 5357 and product 4114 fail
                // this test and pass the next. The active device must be a DefaultAudioDevice for
                // the cast.
                boolean warns = ((DefaultAudioDevice) setup.deviceManager.activeDevice).productId == 4113;
                if (warns) {
                    setup.view.reportDeviceConnectedDelayed(4000L);
                } else {
                    DefaultAudioDevice active = (DefaultAudioDevice) setup.deviceManager.activeDevice;
                    if (active.vendorId == 5357 && active.productId == 4114) {
                        setup.view.reportDeviceConnectedDelayed(4000L);
                    }
                }
                // Runs whether or not a report was scheduled.
                setup.refreshAll();
            }
        }

        /**
         * Callbacks get true only for Switch.ON, and the same flag locks or unlocks the setup
         * presenter.
         */
        public void onLockChanged(AudioDeviceController.Switch active) {
            for (AudioDeviceCallback cb : listeners) {
                cb.onActiveChanged(active == AudioDeviceController.Switch.ON);
            }
            AudioDeviceListener listen = listener;
            if (listen != null) {
                MicSetupPresenter setup = (MicSetupPresenter) ((DeviceSettingsPresenter) listen).view;
                setup.setLocked(active == AudioDeviceController.Switch.ON);
            }
        }

        /**
         * The device reported its input gain; callbacks get it too.
         */
        public void onGainChanged(float value) {
            for (AudioDeviceCallback cb : listeners) {
                cb.onGainChanged(value);
            }
            AudioDeviceListener listen = listener;
            if (listen != null) {
                ((MicSetupPresenter) ((DeviceSettingsPresenter) listen).view).setGain(value);
            }
        }

        /**
         * The meter LEDs were reported on or off.
         */
        public void onMeteringChanged(AudioDeviceController.Switch value) {
            AudioDeviceListener listen = listener;
            if (listen != null) {
                ((DeviceSettingsPresenter) listen).setBoost(value);
            }
        }

        /**
         * Only the presenter hears about the limiter; callbacks get no event for it.
         */
        public void onLimiterChanged(AudioDeviceController.Switch value) {
            AudioDeviceListener listen = listener;
            if (listen != null) {
                ((MicSetupPresenter) ((DeviceSettingsPresenter) listen).view).setLimiter(value == AudioDeviceController.Switch.ON);
            }
        }

        /**
         * Any other reported setting is read back from the engine, which is gone once the device
         * has been closed.
         */
        public void onSettingChanged(AudioDeviceController.Parameter parameter) {
            AudioDeviceController engine = audioEngine;
            if (engine == null) {
                return;
            }
            // Only mode and monitor mix reach the callbacks, and they do so before the listener
            // check, so they fire even with no presenter attached.
            if (parameter == AudioDeviceController.Parameter.MODE) {
                for (AudioDeviceCallback cb : listeners) {
                    cb.onModeChanged(engine.getMode());
                }
            } else if (parameter == AudioDeviceController.Parameter.MONITOR_MIX) {
                for (AudioDeviceCallback cb : listeners) {
                    cb.onMonitorMixChanged(engine.getMonitorMix());
                }
            }
            AudioDeviceListener listen = listener;
            if (listen == null) {
                return;
            }
            DeviceSettingsPresenter settings = (DeviceSettingsPresenter) listen;
            MicSetupPresenter setup = (MicSetupPresenter) settings.view;
            // Parameters without a case here, such as VOLUME or LOCK, are ignored.
            switch (parameter) {
                case MODE:
                    setup.setMode(engine.getMode());
                    break;
                case MONITOR_MIX:
                    setup.setMonitorMix(engine.getMonitorMix());
                    break;
                case DIMMING:
                    settings.setLimiter(engine.getDimming());
                    break;
                case SM7_EQ:
                    setup.setSm7Eq(engine.getSm7Eq());
                    break;
                case EQ:
                    // Bands 1 to 5 inclusive are read and pushed one at a time.
                    for (int band = 1; band <= 5; band++) {
                        setup.setEqBand(band, engine.getEqBand(band).getDb());
                    }
                    break;
                // BOOST falls through, so both BOOST and COMPRESSOR push the current compressor
                // setting.
                case BOOST:
                case COMPRESSOR:
                    settings.applyCompressor(engine.getCompressor());
                    break;
                case STEREO_MODE:
                    settings.setStereoMode(engine.getStereoMode());
                    break;
                case STEREO_WIDTH:
                    settings.setStereoWidth(engine.getStereoWidthMode());
                    break;
                case STEREO_SWAP:
                    settings.setStereoSwap(engine.getStereoSwapMode());
                    break;
            }
        }

        public void onHpfChanged(AudioDeviceController.HpfMode mode) {
            AudioDeviceListener listen = listener;
            // UNKNOWN modes are dropped; only a known mode reaches the presenter.
            if (mode != AudioDeviceController.HpfMode.UNKNOWN && listen != null) {
                ((DeviceSettingsPresenter) listen).applyHpf(mode);
            }
        }
    }

    /**
     * Order matters: the engine and its handler must exist before scanDevices, which may open a
     * device and start streaming at once, and the receiver is registered first so that a
     * permission request made during the scan is answered here.
     */
    public UsbAudioDevice(Context context) {
        this.context = context;
        audioEngine = new AdvancedParamsDelegate();
        audioEngine.addListener(new AudioEventHandler());
        this.context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        receiverRegistered = true;
        scanDevices();
    }

    /**
     * Throws IOException when no device was chosen or no connection is open. For vendor 5357
     * product 4113 a StopRecordingTask is posted to unmute the engine after 1000 ms; new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public final void startStream() throws IOException {
        boolean connected = device != null && connection != null;
        if (!connected) {
            throw new IOException("Not an USB audio device");
        }
        audioEngine.open(device, connection);
        if (device.getVendorId() == 5357 && device.getProductId() == 4113) {
            Handler handler = new Handler();
            handler.postDelayed(new StopRecordingTask(this), 1000);
        }
    }

    /**
     * Walks every attached USB device. The first audio-class interface of each decides: its
     * product name (when not null), vendor, product and manufacturer are copied, and the device is
     * chosen if any of its interfaces is audio class with subclass 2. A chosen device with
     * permission is opened at once, otherwise permission may be requested. The walk does not stop
     * after opening, so a later audio device overwrites the copied fields and, if it streams, the
     * chosen device too.
     */
    public final void scanDevices() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A null manager ends the scan without touching any field.
        if (usbManager != null) {
            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
            while (true) {
                if (deviceIterator.hasNext()) {
                    UsbDevice item = deviceIterator.next();
                    // Devices with no interfaces are skipped and leave the fields as they were.
                    if (item != null && item.getInterfaceCount() > 0) {
                        int index = 0;
                        int hasStreaming = 0;
                        // Example: interfaces [audio subclass 1, audio subclass 2] make index 0
                        // the first audio interface; the inner walk then finds index 1 with
                        // subclass 2, so hasStreaming becomes 1 and the device is chosen.
                        while (index < item.getInterfaceCount()) {
                            UsbInterface nextIf = item.getInterface(index);
                            if (nextIf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                String name = item.getProductName();
                                if (name != null) {
                                    this.name = name;
                                }
                                vendorId = item.getVendorId();
                                productId = item.getProductId();
                                manufacturer = item.getManufacturerName();
                                int other = 0;
                                while (other < item.getInterfaceCount()) {
                                    UsbInterface otherIf = item.getInterface(other);
                                    boolean streaming = otherIf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && otherIf.getInterfaceSubclass() == 2;
                                    if (streaming) {
                                        hasStreaming = 1;
                                        break;
                                    }
                                    other++;
                                }
                                if (hasStreaming != 0) {
                                    device = item;
                                    if (device != null) {
                                        if (usbManager.hasPermission(device)) {
                                            openUsbDevice(device);
                                            // This break leaves only the interface loop; the outer
                                            // loop goes on with the next device.
                                            break;
                                        } else {
                                            boolean known = UsbProductIds.isKnownProduct(device.getVendorId(), device.getProductId());
                                            boolean listed = false;
                                            if (known || SupportedUsbDevices.isSupportedDevice(device)) {
                                                listed = true;
                                            }
                                            if (!listed) {
                                                requestUsbPermission(device);
                                            }
                                        }
                                    }
                                }
                                // Only the first audio interface of a device is considered
                                break;
                            }
                            index++;
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Opens a connection, sets stereoInput from the raw descriptors, then starts the stream. A
     * connection already open, to an earlier device of the scan, is released with its engine
     * first. A null manager leaves every field unchanged.
     */
    public final void openUsbDevice(UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return;
        // The engine is reset while its old connection is still open, and only then is that
        // connection closed.
        if (connection != null) {
            audioEngine.reset();
            closeConnection();
        }
        // openDevice can return null; then nothing further happens and connection stays null, any
        // earlier one having been closed.
        this.connection = usbManager.openDevice(device);
        if (connection != null) {
            int pid = productId;
            int vid = vendorId;
            if (vid == 5357 && (pid == 4096 || pid == 4098 || pid == 4099)) {
                // These products are always treated as single-channel
                stereoInput = false;
            } else {
                // Find the audio control interface and read the channel count of its input terminal
                byte[] descriptors = connection.getRawDescriptors();
                if (descriptors != null && descriptors.length != 0) {
                    // Each descriptor starts with its length in byte 0 and its type in byte 1, per
                    // the USB standard, so the walk jumps by that length. Example: bytes 9, 4, 0,
                    // 0, 0, 1, 1 at index 0 form a 9-byte type-4 (interface) descriptor whose
                    // bytes 5 and 6 are 1 and 1, so it matches and the search continues from index
                    // 9.
                    for (int index = 0, dLen = 0; index + 1 < descriptors.length; index += dLen) {
                        dLen = descriptors[index] & 0xFF;
                        // A length below 2 would keep index still forever, and a length running
                        // past the end marks a truncated buffer, so both end the walk.
                        if (dLen < 2 || index + dLen > descriptors.length) {
                            break;
                        }
                        if (descriptors[index + 1] == 4) {
                            // Bytes 5 and 6 are read below; a buffer too short for them ends the
                            // walk.
                            if (index + 6 >= descriptors.length) {
                                break;
                            }
                            int dType = descriptors[index + 5];
                            int dSubtype = descriptors[index + 6];
                            if (dType == 1 && dSubtype == 1) {
                                int pos = index + dLen;
                                // Walks the class-specific descriptors after that interface,
                                // stopping at the next interface descriptor. Continuing the
                                // example: at 9 a 10-byte descriptor of type 36 and subtype 1 is
                                // skipped, at 19 type 36 subtype 2 matches, and its byte 7, say 2,
                                // sets stereoInput to true. With no match stereoInput keeps its
                                // previous value.
                                while (pos + 2 < descriptors.length) {
                                    int descLen = descriptors[pos] & 0xFF;
                                    int descType = descriptors[pos + 1];
                                    int descSubType = descriptors[pos + 2];
                                    // descLen below 2 would leave pos stuck, so it ends the
                                    // search.
                                    if (descType == 4 || descLen < 2) {
                                        break;
                                    }
                                    boolean inputTerminal = descType == 36 && descSubType == 2;
                                    if (inputTerminal) {
                                        if (pos + 7 < descriptors.length) {
                                            int channels = descriptors[pos + 7];
                                            stereoInput = channels >= 2;
                                        }
                                        break;
                                    }
                                    pos += descLen;
                                }
                                // Only the first matching interface is examined, whether or not a
                                // terminal was found.
                                break;
                            }
                        }
                    }
                }
            }
            // A failure to start is only printed; the connection stays open.
            try {
                startStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the engine, then the connection. stereoInput resets, so getChannelCount falls
     * back to 1. Getters that use audioEngine throw NullPointerException after this until
     * restart().
     */
    @Override
    public void close() {
        if (audioEngine != null) {
            audioEngine.reset();
            audioEngine = null;
        }
        if (connection != null) {
            connection.close();
            stereoInput = false;
            connection = null;
        }
    }

    /**
     * Zeros vendorId. If a device with an open connection is held, the engine is reset and dropped
     * before the connection closes, so engine getters throw until restart(); with no open
     * connection the engine is left as it is. The device is forgotten either way, and restart()
     * registers the receiver again.
     */
    @Override
    public void unregister() {
        vendorId = 0;
        if (device != null) {
            if (connection != null) {
                releaseEngine();
                closeConnection();
            }
            device = null;
        }
        // Also when no device was found; a second call does not unregister it again.
        if (receiverRegistered) {
            context.unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Uses the manager and the device from the last scan.
     */
    @Override
    public boolean hasUsbPermission() {
        return usbManager.hasPermission(device);
    }

    /**
     * Asks the system only for a chosen device that neither UsbProductIds nor SupportedUsbDevices
     * lists; the answer arrives in permissionReceiver.
     */
    @Override
    public void requestPermission() {
        if (device != null) {
            boolean listed = UsbProductIds.isKnownProduct(device.getVendorId(), device.getProductId()) || SupportedUsbDevices.isSupportedDevice(device);
            if (!listed) {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public void restart() {
        // Releases the engine and connection, builds a fresh engine and rescans. The receiver
        // registered in the constructor is reused, or registered again after unregister().
        close();
        audioEngine = new AdvancedParamsDelegate();
        audioEngine.addListener(new AudioEventHandler());
        if (!receiverRegistered) {
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            receiverRegistered = true;
        }
        // scanDevices needs the new engine in place because it may open a device immediately.
        scanDevices();
    }

    /**
     * Every instance reports support, whether or not a device was found.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * True only when a device was chosen and its vendor id is 5357; SelectedDeviceTracker records
     * names only for such devices.
     */
    @Override
    public boolean isKnownVendorDevice() {
        return device != null && device.getVendorId() == 5357;
    }

    @Override
    public AudioDeviceController getEngine() {
        return audioEngine;
    }

    @Override
    public String getSerialNumber() {
        return audioEngine.getSerialNumber();
    }

    @Override
    public float getMaxVolume() {
        return audioEngine.getMaxVolume();
    }

    @Override
    public boolean isBassTamerOn() {
        return audioEngine.getBassTamer() == AudioDeviceController.Switch.ON;
    }

    @Override
    public float getVolume() {
        return audioEngine.getVolume();
    }

    @Override
    public String getInterfaceId() {
        return audioEngine.getInterfaceId();
    }

    @Override
    public String getPackageVersion() {
        return audioEngine.getPackageVersion();
    }

    @Override
    public String getSm7EqName() {
        // toString is used here and name() in getHpfName; an enum may override toString, while
        // name() always gives the declared constant name.
        return audioEngine.getSm7Eq().toString();
    }

    @Override
    public String getAlcName() {
        return audioEngine.getAlc().toString();
    }

    @Override
    public String getHpfName() {
        return audioEngine.getHpf().name();
    }

    @Override
    public String getModeName() {
        // The engine looks up the name of its own current mode.
        return audioEngine.getModeName(audioEngine.getMode());
    }

    @Override
    public String getCompressorName() {
        // Maps by position: the compressor value's ordinal selects the CompressorMode constant at
        // the same index, e.g. ordinal 2 gives CompressorMode.values()[2].
        int index = audioEngine.getCompressor().ordinal();
        return AudioDeviceController.CompressorMode.values()[index].toString();
    }

    @Override
    public String getFirmwareVersion() {
        return audioEngine.getFirmwareVersion();
    }

    @Override
    public int getChannelCount() {
        return stereoInput ? 2 : 1;
    }

    @Override
    public int getMonitorMix() {
        return audioEngine.getMonitorMix();
    }

    @Override
    public boolean isLimiterOn() {
        return audioEngine.getLimiterMode() == AudioDeviceController.Switch.ON;
    }

    @Override
    public boolean isStereoSwapOn() {
        return audioEngine.getStereoSwapMode() == AudioDeviceController.Switch.ON;
    }

    @Override
    public boolean isDeesserOn() {
        return audioEngine.getDeesser() == AudioDeviceController.Switch.ON;
    }

    @Override
    public void clearListener() {
        listener = null;
    }

    @Override
    public boolean hasVolumeControl() {
        // Unlike most getters, this one checks for a null engine and reports false after the
        // engine is released.
        if (audioEngine != null) {
            return audioEngine.isEnabled(AudioDeviceController.Parameter.VOLUME);
        }
        return false;
    }

    @Override
    public boolean isLocked() {
        // Locked needs both the LOCK parameter enabled on the engine and the lock switch ON.
        return audioEngine.isEnabled(AudioDeviceController.Parameter.LOCK) && audioEngine.getLockMode() == AudioDeviceController.Switch.ON;
    }

    @Override
    public float getGain() {
        return audioEngine.getGain();
    }

    @Override
    public float getMinGain() {
        return audioEngine.getMinGain();
    }

    @Override
    public float getMaxGain() {
        return audioEngine.getMaxGain();
    }

    @Override
    public float getMinVolume() {
        return audioEngine.getMinVolume();
    }

    @Override
    public void setListener(AudioDeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void setGain(float value) {
        audioEngine.setGain(value);
    }

    @Override
    public void setMonitorMix(int value) {
        audioEngine.setMonitorMix(value);
    }

    /**
     * Resets and drops the engine; a second call does nothing.
     */
    public final void releaseEngine() {
        if (audioEngine != null) {
            audioEngine.reset();
            audioEngine = null;
        }
    }

    /**
     * Closes and forgets the connection and clears stereoInput; a second call does nothing.
     */
    public final void closeConnection() {
        if (connection != null) {
            connection.close();
            stereoInput = false;
            connection = null;
        }
    }

    /**
     * Unlike requestPermission, asks without checking the known and supported lists; scanDevices
     * makes that check before calling.
     */
    public final void requestUsbPermission(UsbDevice current) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(current, intent);
    }
}
