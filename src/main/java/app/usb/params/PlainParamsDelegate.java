/*
 * A forwarding delegate that inherits all of its behaviour from WrappedParamsDelegate unchanged.
 */
package app.usb.params;

import app.audio.dsp.AudioDeviceController;

public class PlainParamsDelegate extends WrappedParamsDelegate {

    public PlainParamsDelegate(AudioDeviceController wrapped) {
        super(wrapped);
    }
}
