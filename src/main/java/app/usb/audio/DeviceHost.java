/*
 * Empty marker interface; AudioDeviceManager is the implementer shown here.
 */
package app.usb.audio;

public interface DeviceHost {
}
