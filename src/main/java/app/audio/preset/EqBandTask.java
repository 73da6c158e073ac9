/*
 * Runnable that writes one EQ band, converting gainDb to a GainStep, through the presenter's
 * controller.
 */
package app.audio.preset;

import app.audio.dsp.AudioDeviceController;

public class EqBandTask implements Runnable {
    public final DeviceSettingsPresenter controller;
    public final int band;
    public final float gainDb;

    @Override
    public void run() {
        controller.advancedParams.setEqBand(band, AudioDeviceController.GainStep.fromDb(gainDb));
        // Called only after the band write; the presenter must already be attached.
        controller.setUpdatesEnabled(false);
    }

    public EqBandTask(DeviceSettingsPresenter controller, int band, float gainDb) {
        this.controller = controller;
        this.band = band;
        this.gainDb = gainDb;
    }
}
