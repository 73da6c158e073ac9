/*
 * Keeps the About screen's device rows in step with the active USB audio device. The name,
 * firmware, sample rate, product, start and device change callbacks each call refresh. refresh
 * picks one of four layouts from the vendor and permission checks, the product id and the package
 * version. applyMode then fills or removes rows through the UpdateView at fixed indexes, and for
 * two layouts publishStatus pushes the package version, with lastValue used to skip repeats. view
 * and listener are not set by the constructor and must be assigned before callbacks arrive.
 */
package app.ui.network;

import app.policy.context.ContextChecker;
import app.about.update.UpdateView;
import app.analytics.events.AnalyticsEvents;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;

/**
 * Acts as view listener, device manager observer and device callback at once; only some of the
 * device callbacks do anything.
 */
public class NetworkPresenter implements PresenterView, UpdateView.UpdateViewListener,
        AudioDeviceManager.DeviceObserver, AudioDevice.AudioDeviceCallback {

    public PresenterView.Callback listener;
    public AnalyticsEvents analytics;

    public void onPropertyValue(String id, String value) {
    }

    /**
     * Fills the rows for one layout; modes outside 1 to 4 change nothing.
     */
    public final void applyMode(int mode) {
        switch (mode) {
            case NETWORK_STREAMING_3:
                sendDeviceInfo();

                String serialNumber = audioDeviceManager.activeDevice.getSerialNumber();
                if (!formatAddress(0).equalsIgnoreCase(serialNumber)) {
                    view.setSerialNumber(5, serialNumber);
                    lastSerialNumber = serialNumber;
                }

                String version = audioDeviceManager.activeDevice.getEngine().getDspVersion();
                if (!formatAddress(0).equalsIgnoreCase(version))
                    view.setDspVersion(6, version);

                // The streaming layout shows serial and DSP version rows instead, so the firmware
                // and package rows are removed.
                view.removeFirmwareVersionRow();
                view.removePackageVersionRow();
                return;

            case NETWORK_SOURCE_1:
                sendDeviceInfo();

                // The source layout shows the package and firmware versions at rows 5 and 6 and
                // drops the serial and DSP rows.
                String product = audioDeviceManager.activeDevice.getPackageVersion();
                if (!formatAddress(0).equalsIgnoreCase(product))
                    view.setPackageVersion(5, product);

                String firmwareVersion = audioDeviceManager.activeDevice.getFirmwareVersion();
                if (!formatAddress(0).equalsIgnoreCase(firmwareVersion))
                    view.setFirmwareVersion(6, firmwareVersion);
                view.removeSerialNumberRow();

                view.removeDspVersionRow();
                break;

            case NETWORK_SINK_2:
                sendDeviceInfo();

                // The sink layout shows all four values, shifted to rows 5 through 8.
                product = audioDeviceManager.activeDevice.getPackageVersion();
                if (!formatAddress(0).equalsIgnoreCase(product))
                    view.setPackageVersion(5, product);

                product = audioDeviceManager.activeDevice.getSerialNumber();
                if (!formatAddress(0).equalsIgnoreCase(product)) {
                    view.setSerialNumber(6, product);
                    lastSerialNumber = product;
                }

                version = audioDeviceManager.activeDevice.getEngine().getDspVersion();
                if (!formatAddress(0).equalsIgnoreCase(version))
                    view.setDspVersion(7, version);
                String firmware = audioDeviceManager.activeDevice.getFirmwareVersion();
                if (!formatAddress(0).equalsIgnoreCase(firmware))
                    view.setFirmwareVersion(8, firmware);
                break;

            // No device info is shown in this mode. refresh clears lastSerialNumber after this call.
            case NETWORK_NONE_4:
                // Every device row, the accessory header included, is removed.
                view.removeSerialNumberRow();
                view.removeDspVersionRow();
                view.removeFirmwareVersionRow();
                view.removePackageVersionRow();

                view.removeAccessoryHeaderRow();
                view.removeManufacturerRow();
                view.removeModelNumberRow();
                view.removeLatestFirmwareVersionRow();

                view.removeLatestFirmwareVersionRow();
                return;

            default:
                return;
        }
        // Only the source and sink cases break out to reach this. The other cases return, so their
        // package version is never pushed.
        publishStatus();
    }

    /**
     * Pushes the package version only when it differs from the last one pushed. Because lastValue
     * starts as "" and is reset to "" on a device change, the first non-empty version after that is
     * always sent.
     */
    public final void publishStatus() {
        if (!lastValue.equals(audioDeviceManager.activeDevice.getPackageVersion())) {
            lastValue = audioDeviceManager.activeDevice.getPackageVersion();
            view.onDeviceFirmwareVersion(audioDeviceManager.activeDevice.getPackageVersion());
        }
    }

    public final String formatAddress(long ipaddress) {

        StringBuilder ip = new StringBuilder();
        String status = "";

        if (ipaddress == 0) {
            ip.append("0.0.0.0");
        } else {
            if (ipaddress < 0) {
                ipaddress = -ipaddress;
                status = "*";
            }

            for (int i = 0; i < 4; i++) {
                // A dot goes in before each byte but the first, since the bytes are prepended.
                if (ip.length() != 0) {
                    ip.insert(0, ".");
                }
                ip.insert(0, String.format("%d", ipaddress & 0xff));
                ipaddress >>= 8;
            }
            ip.append(status);
        }
        return ip.toString();
    }

    /**
     * Set Device Info
     */
    public final void sendDeviceInfo() {
        view.addAccessoryHeader(2);

        String manufacturer = ((DefaultAudioDevice) audioDeviceManager.activeDevice).manufacturer;
        if (!formatAddress(0).equalsIgnoreCase(manufacturer)) {
            view.setManufacturer(3, manufacturer);
        }
        String device = ((DefaultAudioDevice) audioDeviceManager.activeDevice).name;
        if (!formatAddress(0).equalsIgnoreCase(device)) {
            view.setModelNumber(4, device);
        }
    }

    @Override
    public void onNameChanged(String id) {
        refresh();
    }

    @Override
    public void onFirmwareChanged(String id) {
        refresh();
    }

    @Override
    public void onSampleRateChanged(String s) {
        refresh();
    }

    @Override
    public void onProductChanged(String productName) {
        refresh();
        // refresh may already have pushed the package version through publishStatus. For product
        // ids 0x1011 and 0x1012 the product name is then pushed too if it differs from lastValue.
        // Both values share lastValue, so each one resets the other's repeat check.
        if ((((DefaultAudioDevice) audioDeviceManager.activeDevice).productId == 0x1012
                || ((DefaultAudioDevice) audioDeviceManager.activeDevice).productId == 0x1011)
                && !lastValue.equals(productName)) {
            lastValue = productName;
            view.onDeviceFirmwareVersion(productName);
        }
    }

    /**
     * Mode, mix, gain and active changes leave the rows alone.
     */
    @Override
    public void onModeChanged(int value) {
    }

    @Override
    public void onMonitorMixChanged(int value) {
    }

    @Override
    public void onGainChanged(float value) {
    }

    @Override
    public void onActiveChanged(boolean value) {
    }

    @Override
    public void onStarted() {
        refresh();
    }


    @Override
    public void onDeviceChanged(AudioDevice device) {
        // Clearing lastValue makes the next package version get pushed even if the new device reports
        // the same one.
        lastValue = "";
        // The view is told to check firmware before the null test, so this runs even with no
        // active device.
        view.checkFirmwareVersion();
        // A new active device gets this presenter added to its listeners so its later changes
        // reach refresh.
        if (audioDeviceManager.activeDevice != null) {
            ((DefaultAudioDevice) audioDeviceManager.activeDevice).listeners.add(this);
            refresh();
            listener.onNothing();
        }
    }

    /**
     * Populates the content depending on the state of the device connected
     */
    public final void refresh() {

        byte mode = 0;

        // A device failing either check gets the empty layout and loses the remembered serial number.
        if ((!audioDeviceManager.activeDevice.isKnownVendorDevice()) || (!audioDeviceManager.activeDevice.hasUsbPermission())) {
            mode = NETWORK_NONE_4;
            applyMode(mode);

            // This is cleared after applyMode, which never sets it for mode 4, so the old serial
            // number is dropped whenever the checks fail.
            lastSerialNumber = null;
            view.dismissDialog();

        } else {
            // Product ids 0x1011 and 0x1012 pick the source or sink layout by package version. Every
            // other device that passes the checks gets the streaming layout.
            boolean mv88Plus = (((DefaultAudioDevice) audioDeviceManager.activeDevice).productId == 0x1011);
            boolean mv7 = (((DefaultAudioDevice) audioDeviceManager.activeDevice).productId == 0x1012);

            if (mv88Plus || mv7) {
                String product = audioDeviceManager.activeDevice.getPackageVersion();
                // An empty package version leaves the rows as they are: no mode is applied and
                // nothing is reported.
                if (!product.isEmpty()) {
                    int modeType;
                    String version = audioDeviceManager.activeDevice.getFirmwareVersion();
                    // The connection is reported to analytics only when the firmware version is
                    // non-empty, and this repeats on every refresh that reaches here.
                    if (!version.isEmpty()) {
                        analytics.reportDeviceConnected(((DefaultAudioDevice) audioDeviceManager.activeDevice).name, audioDeviceManager.activeDevice.getFirmwareVersion(),
                                audioDeviceManager.activeDevice.getSerialNumber(), audioDeviceManager.activeDevice.getInterfaceId());
                    }
                    modeType = NETWORK_SOURCE_1;
                    // A "*" anywhere in the package version selects the sink layout (mode 2).
                    if (product.contains("*"))
                        modeType = NETWORK_SINK_2;
                    applyMode(modeType);
                }
            } else {
                mode = NETWORK_STREAMING_3;
                applyMode(mode);
            }
        }
    }

    public AudioDeviceManager audioDeviceManager;
    public UpdateView view;
    /**
     * Last serial number shown; the streaming and sink layouts set it, and it is cleared when the
     * device fails the checks.
     */
    public String lastSerialNumber;
    public String lastValue = "";

    //Network Mode
    private static final byte NETWORK_SOURCE_1 = 1;
    private static final byte NETWORK_SINK_2 = 2;
    private static final byte NETWORK_STREAMING_3 = 3;
    private static final byte NETWORK_NONE_4 = 4;           //Not Supported


    /**
     * Registers with the manager as an observer and with the current active device as a listener,
     * so the active device must be a non-null DefaultAudioDevice.
     */
    public NetworkPresenter(AudioDeviceManager audioDeviceManager, AnalyticsEvents analytics, ContextChecker contextChecker) {
        this.audioDeviceManager = audioDeviceManager;
        this.audioDeviceManager.observers.add(this);

        ((DefaultAudioDevice) this.audioDeviceManager.activeDevice).listeners.add(this);

        this.analytics = analytics;
    }
}
