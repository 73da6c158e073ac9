/*
 * Holds one preset's settings and descriptive details as a mutable bean. It has strings for names,
 * path and versions, and numbers for gain, mode, monitor mix and tag. It also has the isHeader and
 * isSelected flags and AudioDeviceController enum values for boost, compressor, hpf, limiter,
 * Sm7Eq and the stereo settings. Every field is public and also has a plain getter and setter, and
 * both routes act on the same field. No method validates or links fields, so keeping related
 * values such as hasMonitorMix and monitorMix consistent is left to whoever fills the object.
 */
package com.galrera.motiv.video.presets.common;

import androidx.annotation.Keep;

import app.audio.dsp.AudioDeviceController.BoostLevel;
import app.audio.dsp.AudioDeviceController.CompressorMode;
import app.audio.dsp.AudioDeviceController.EqPreset;
import app.audio.dsp.AudioDeviceController.HpfMode;
import app.audio.dsp.AudioDeviceController.StereoMode;
import app.audio.dsp.AudioDeviceController.StereoWidth;
import app.audio.dsp.AudioDeviceController.Switch;

@Keep
public final class PresetData {
    public String dspVersion;
    /**
     * Boxed Float array that stays null until set; its elements may also be null, and its length
     * is not checked anywhere here.
     */
    public Float[] equalizer;
    public String filePath;
    public String fwVersion;
    public float gain;
    public boolean hasMicGain;
    public boolean hasMonitorMix;
    public boolean isHeader;
    public boolean isSelected;
    public String micName;
    /**
     * mode and modeStr are independent fields; nothing in this class keeps them in agreement.
     */
    public int mode;
    public String modeStr;
    public int monitorMix;
    public String presetName;
    public BoostLevel boost;
    public CompressorMode compressor;
    public HpfMode hpf;
    public Switch limiter;
    public EqPreset Sm7Eq;
    public StereoMode stereoMode;
    public StereoWidth stereoWidth;
    public Switch stereoSwap;
    public int tag;

    /**
     * Only the eight enum fields get a starting value, UNKNOWN, so they are non-null on a new
     * object; the Strings and equalizer start null, and the numbers and flags start at zero and
     * false.
     */
    public PresetData() {
        super();
        this.limiter = Switch.UNKNOWN;
        this.compressor = CompressorMode.UNKNOWN;
        this.stereoMode = StereoMode.UNKNOWN;
        this.stereoWidth = StereoWidth.UNKNOWN;
        this.hpf = HpfMode.UNKNOWN;
        this.stereoSwap = Switch.UNKNOWN;
        this.boost = BoostLevel.UNKNOWN;
        this.Sm7Eq = EqPreset.UNKNOWN;
    }

    public final BoostLevel getBoost() {
        return this.boost;
    }

    public final CompressorMode getCompressor() {
        return this.compressor;
    }

    public final String getDspVersion() {
        return this.dspVersion;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements change this
     * preset.
     */
    public final Float[] getEqualizer() {
        return this.equalizer;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final String getFwVersion() {
        return this.fwVersion;
    }

    public final float getGain() {
        return this.gain;
    }

    public final boolean getHasMicGain() {
        return this.hasMicGain;
    }

    public final boolean getHasMonitorMix() {
        return this.hasMonitorMix;
    }

    public final HpfMode getHpf() {
        return this.hpf;
    }

    public final Switch getLimiter() {
        return this.limiter;
    }

    public final String getMicName() {
        return this.micName;
    }

    public final int getMode() {
        return this.mode;
    }

    public final String getModeStr() {
        return this.modeStr;
    }

    public final int getMonitorMix() {
        return this.monitorMix;
    }

    public final String getPresetName() {
        return this.presetName;
    }

    public final EqPreset getSm7Eq() {
        return this.Sm7Eq;
    }

    public final StereoMode getStereoMode() {
        return this.stereoMode;
    }

    public final Switch getStereoSwap() {
        return this.stereoSwap;
    }

    public final StereoWidth getStereoWidth() {
        return this.stereoWidth;
    }

    public final int getTag() {
        return this.tag;
    }

    /**
     * The flag setters drop the is prefix: isHeader pairs with setHeader, and isSelected with
     * setSelected.
     */
    public final boolean isHeader() {
        return this.isHeader;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    /**
     * Setters store their argument without checks; passing null here or to the other enum setters
     * replaces the UNKNOWN default with null.
     */
    public final void setBoost(BoostLevel boost) {
        this.boost = boost;
    }

    public final void setCompressor(CompressorMode compressor) {
        this.compressor = compressor;
    }

    public final void setDspVersion(String dspVersion) {
        this.dspVersion = dspVersion;
    }

    public final void setEqualizer(Float[] equalizer) {
        this.equalizer = equalizer;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public final void setGain(float gain) {
        this.gain = gain;
    }

    public final void setHasMicGain(boolean hasMicGain) {
        this.hasMicGain = hasMicGain;
    }

    public final void setHasMonitorMix(boolean hasMonitorMix) {
        this.hasMonitorMix = hasMonitorMix;
    }

    public final void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public final void setHpf(HpfMode hpf) {
        this.hpf = hpf;
    }

    public final void setLimiter(Switch limiter) {
        this.limiter = limiter;
    }

    public final void setMicName(String micName) {
        this.micName = micName;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setModeStr(String modeStr) {
        this.modeStr = modeStr;
    }

    public final void setMonitorMix(int monitorMix) {
        this.monitorMix = monitorMix;
    }

    public final void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setSm7Eq(EqPreset sm7Eq) {
        this.Sm7Eq = sm7Eq;
    }

    public final void setStereoMode(StereoMode stereoMode) {
        this.stereoMode = stereoMode;
    }

    public final void setStereoSwap(Switch stereoSwap) {
        this.stereoSwap = stereoSwap;
    }

    public final void setStereoWidth(StereoWidth stereoWidth) {
        this.stereoWidth = stereoWidth;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }
}
