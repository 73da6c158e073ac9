/*
 * Runnable that calls PresetExporter.applyPreset with the controller and preset given at
 * construction.
 */
package app.audio.preset;

import app.audio.dsp.AudioDeviceController;

import com.galrera.motiv.video.presets.common.PresetData;

public final class PresetApplyTask implements Runnable {
    public final PresetExporter presetWriter;
    public final AudioDeviceController advancedParams;
    public final PresetData presetData;

    @Override
    public final void run() {
        // Fields are final, so a device change before run still targets the controller captured
        // here.
        this.presetWriter.applyPreset(this.advancedParams, this.presetData);
    }

    public PresetApplyTask(PresetExporter presetWriter, AudioDeviceController advancedParams, PresetData presetData) {
        this.presetWriter = presetWriter;
        this.advancedParams = advancedParams;
        this.presetData = presetData;
    }
}
