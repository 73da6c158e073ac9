/*
 * Forwards everything like WrappedParamsDelegate, but changes the mute state only while the device
 * lock is off and turns the lock back on afterwards.
 */
package app.usb.params;

import app.audio.dsp.AudioDeviceController;

public class DspMuteDelegate extends WrappedParamsDelegate {

    public DspMuteDelegate(AudioDeviceController wrapped) {
        super(wrapped);
    }

    @Override
    public void setMute(boolean dspMute) {
        // temporarily release the lock while changing the mute state
        if (getLockMode() == Switch.ON) {
            wrapped.setLock(Switch.OFF);
            super.setMute(dspMute);
            // The lock is switched back on only when it was ON before the mute.
            wrapped.setLock(Switch.ON);
        } else {
            super.setMute(dspMute);
        }
    }
}
