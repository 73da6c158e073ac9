/*
 * Moves settings between a PresetData and a device controller. applyPreset writes the preset's
 * fields to the given controller in a fixed order, then the compressor switch and level, then the
 * EQ bands. exportPresetJson reads the active device's controller, copies only the parameters it
 * reports as supported plus name, versions and five EQ bands, and serializes the result with Gson.
 */
package app.audio.preset;

import app.audio.dsp.AudioDeviceController;
import app.audio.dsp.AudioDeviceController.CompressorMode;
import app.audio.dsp.AudioDeviceController.GainStep;
import app.audio.dsp.AudioDeviceController.Parameter;
import app.audio.dsp.AudioDeviceController.Switch;
import app.mic.control.Telemetry;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.galrera.motiv.video.presets.common.PresetData;

import java.io.IOException;
import java.io.StringWriter;

/********************************************************************************
 * Applies presets to the active device and exports its current settings as
 * a JSON preset.
 ********************************************************************************/

public final class PresetExporter
implements Telemetry {
    /**
     * Only exportPresetJson uses the manager; applyPreset works on whatever controller it is
     * handed.
     */
    public final AudioDeviceManager audioDeviceMgr;

    public PresetExporter(AudioDeviceManager audioDeviceMgr) {
        this.audioDeviceMgr = audioDeviceMgr;
    }

    /**
     * Only the SM7 EQ is gated by isEnabled; every other field is written whatever the device
     * reports.
     */
    public final void applyPreset(AudioDeviceController advancedParams, PresetData presetData) {
        advancedParams.setGain(presetData.getGain());
        advancedParams.setHpf(presetData.getHpf());
        advancedParams.setStereoMode(presetData.getStereoMode());
        advancedParams.setStereoSwap(presetData.getStereoSwap());
        advancedParams.setStereoWidth(presetData.getStereoWidth());
        advancedParams.setMonitorMix(presetData.getMonitorMix());
        advancedParams.setBoost(presetData.getBoost());
        advancedParams.setLimiter(presetData.getLimiter());
        AudioDeviceController.EqPreset eqPreset = presetData.getSm7Eq();
        // The SM7 EQ is written only when the device reports support.
        if (advancedParams.isEnabled(Parameter.SM7_EQ)) {
            advancedParams.setSm7Eq(eqPreset);
        }

        AudioDeviceController.CompressorMode compressionLevel = presetData.getCompressor();
        // Any level other than OFF turns the compressor switch ON before the level itself is
        // written; OFF writes switch OFF and then level OFF.
        boolean compressionEnabled = compressionLevel != CompressorMode.OFF;
        advancedParams.setCompressorEnabled(compressionEnabled ? Switch.ON
                : Switch.OFF);
        advancedParams.setCompressor(compressionLevel);
        // EQ bands are 1-indexed on the device
        int index = 0;
        Float[] bandgains = presetData.getEqualizer();

        // Writes as many bands as the array holds, not a fixed five; a null array or element
        // throws NullPointerException.
        for (Float item : bandgains) {
            // Post-increment keeps x zero-based, so the first gain goes to device band 1; a gain
            // of -3 dB in slot 0 becomes band 1 at GainStep.fromDb(-3).
            int x = index++;
            float db = item.floatValue();
            advancedParams.setEqBand(x + 1, GainStep.fromDb(db));
        }
    }

    public String exportPresetJson() {
        AudioDevice audioDevice = this.audioDeviceMgr.activeDevice;
        // The engine is fetched from the current active device on each call, so the export
        // reflects the device at that moment.
        AudioDeviceController advancedParams = audioDevice.getEngine();
        PresetData presetData = (new PresetData());
        presetData.setMicName(((DefaultAudioDevice) audioDevice).name);
        presetData.setFwVersion(advancedParams.getFirmwareVersion());
        presetData.setDspVersion(advancedParams.getDspVersion());
        // Each optional setting is copied only when the device reports it; otherwise the field
        // keeps whatever a new PresetData holds.
        if (advancedParams.isEnabled(Parameter.MODE))
            presetData.setMode(advancedParams.getMode());

        if (advancedParams.isEnabled(Parameter.STEREO_MODE)) {
            AudioDeviceController.StereoMode stereoMode = advancedParams.getStereoMode();
            presetData.setStereoMode(stereoMode);
        }

        if (advancedParams.isEnabled(Parameter.STEREO_WIDTH)) {

            AudioDeviceController.StereoWidth stereoWidth = advancedParams.getStereoWidthMode();
            presetData.setStereoWidth(stereoWidth);
        }

        if (advancedParams.isEnabled(Parameter.HPF)) {

            AudioDeviceController.HpfMode hpf = advancedParams.getHpf();
            presetData.setHpf(hpf);
        }

        if (advancedParams.isEnabled(Parameter.COMPRESSOR)) {

            AudioDeviceController.CompressorMode compressionlevel = advancedParams.getCompressor();
            presetData.setCompressor(compressionlevel);
        }

        if (advancedParams.isEnabled(Parameter.STEREO_SWAP)) {
            AudioDeviceController.Switch stereoswap = advancedParams.getStereoSwapMode();
            presetData.setStereoSwap(stereoswap);
        }

        if (advancedParams.isEnabled(Parameter.BOOST)) {
            AudioDeviceController.BoostLevel boost = advancedParams.getBoost();
            presetData.setBoost(boost);
        }

        if (advancedParams.isEnabled(Parameter.LIMITER)) {
            AudioDeviceController.Switch limiter = advancedParams.getLimiterMode();
            presetData.setLimiter(limiter);
        }

        if (advancedParams.isEnabled(Parameter.SM7_EQ)) {

            AudioDeviceController.EqPreset sm7Eq = advancedParams.getSm7Eq();
            presetData.setSm7Eq(sm7Eq);
        }

        // For gain and monitor mix the support flag itself is stored, and the value is read only
        // when that flag is true.
        presetData.setHasMicGain(advancedParams.isEnabled(Parameter.GAIN));
        if (presetData.getHasMicGain())
            presetData.setGain(advancedParams.getGain());

        presetData.setHasMonitorMix(advancedParams.isEnabled(Parameter.MONITOR_MIX));
        if (presetData.getHasMonitorMix())
            presetData.setMonitorMix(advancedParams.getMonitorMix());

        Float[] eqLevels = new Float[5];

        for (int i = 0; i < eqLevels.length; i++) {
            eqLevels[i] = 0.0F;
        }

        // Always reads exactly five bands, device bands 1 to 5 into slots 0 to 4, replacing the
        // zeros set above.
        for (int index = 0; index <= 4; index++) {
            GainStep dampingFactor = advancedParams.getEqBand(index + 1);
            eqLevels[index] = dampingFactor.getDb();
        }

        presetData.setEqualizer(eqLevels);


        Gson gson = new Gson();
        StringWriter strWriter = new StringWriter();

        try {
            // Gson writes through a JsonWriter on the StringWriter; an IOException is rethrown as
            // the unchecked JsonIOException.
            gson.toJson(presetData, PresetData.class, gson.newJsonWriter(strWriter));
        } catch (IOException e) {
            throw new JsonIOException(e);
        }

        String json = strWriter.toString();
        return json;
    }
}
