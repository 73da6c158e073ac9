/*
 * Lazily created singleton that observes AudioDeviceManager.INSTANCE and remembers the name of the
 * last device passed to onDeviceChanged whose isKnownVendorDevice is true.
 */
package app.usb.audio;

public class SelectedDeviceTracker implements AudioDeviceManager.DeviceObserver {

    public static SelectedDeviceTracker instance;

    public String selectedName;

    public static SelectedDeviceTracker getInstance() {
        // The first call both creates and registers the tracker; later calls reuse it without
        // registering again.
        if (instance == null) {
            instance = new SelectedDeviceTracker();
            AudioDeviceManager.INSTANCE.observers.add(instance);
        }
        return instance;
    }

    @Override
    public void onDeviceChanged(AudioDevice device) {
        if (device.isKnownVendorDevice()) {
            selectedName = ((DefaultAudioDevice) device).name;
        }
    }
}
