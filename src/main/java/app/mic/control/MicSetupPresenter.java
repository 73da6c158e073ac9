/*
 * Drives the microphone setup screen: each apply method reads one capability from the device's
 * advancedParams or from the active USB device, then shows or hides the matching control on view.
 * refreshAll runs all of them in a fixed order between view.beginRefresh and a direct layout pass.
 * The set methods split two ways: some write a user choice into advancedParams and report it to
 * analytics, others only copy a value onto the view. Vendor and product ids pick the mode layout,
 * compressor level count, output layout and model layout. No method checks
 * deviceManager.activeDevice for null, and only applyCompressorLevel checks device for null before
 * casting it.
 */
package app.mic.control;

import app.analytics.events.AnalyticsEvents;
import usb.devices.UsbProductIds;
import app.audio.level.AudioLevelProvider;
import app.mic.eqview.MicSetupLayoutListener;
import app.mic.eqview.MicSetupView;
import app.audio.preset.DeviceSettingsPresenter;
import app.audio.preset.PresetStore;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import app.audio.dsp.AudioDeviceController;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

import java.util.List;

/**
 * Sets view visibility from the device's advancedParams. The casts need device to be a
 * DeviceSettingsPresenter, deviceManager.activeDevice a DefaultAudioDevice and presets a PresetStore;
 * otherwise ClassCastException.
 */
public class MicSetupPresenter implements ControlSurface, MicSetupView.MicSetupViewListener, MicDevice.DeviceListener, MicHandle.HandleListener {
    public final MicHandle handle;
    public final MicSession session;
    public final MicDevice device;
    public MicSetupView view;
    public AudioDeviceManager deviceManager;
    /**
     * Gets a report for mode taps and for the boost, limiter and stereo swap switches.
     */
    public AnalyticsEvents analytics;
    public Telemetry telemetry;
    /**
     * Cast to PresetStore by refreshPresetLabel to build a new preset name.
     */
    public PresetHolder presets;
    public float gainMin = 0.0f;
    public float gainMax = 0.0f;
    public AudioLevelProvider levelProvider;
    public boolean swapEnabled;
    public ControlCallback callback;

    /**
     * Only stores the collaborators; nothing is read from the device until an apply method or
     * refreshAll runs, and callback stays null.
     */
    public MicSetupPresenter(MicHandle handle, MicSession session, MicDevice device, AudioDeviceManager deviceManager, AudioLevelProvider levelProvider, MicSetupView view, AnalyticsEvents analytics, Telemetry telemetry, PresetHolder presets) {
        this.handle = handle;
        this.session = session;
        this.device = device;
        this.deviceManager = deviceManager;
        this.levelProvider = levelProvider;
        this.view = view;
        this.analytics = analytics;
        this.telemetry = telemetry;
        this.presets = presets;
    }

    /**
     * True only when the active device has vendor 5357 and product 4099; setMode and
     * refreshPresetLabel use it to give modes 6 and 7 their own handling.
     */
    public final boolean isCompatibleDevice() {
        DefaultAudioDevice defaultAudioDevice = (DefaultAudioDevice) this.deviceManager.activeDevice;
        return defaultAudioDevice.vendorId == 5357 && defaultAudioDevice.productId == 4099;
    }

    /**
     * Picks the mode layout for the connected microphone before its settings are read: product
     * 4113, the one with the filter and LED settings, sets its modes through the position, tone
     * and manual tabs, every other product through the mode buttons.
     */
    public final void initMode() {
        DefaultAudioDevice defaultAudioDevice = (DefaultAudioDevice) this.deviceManager.activeDevice;
        if (defaultAudioDevice.vendorId == 5357 && defaultAudioDevice.productId == 4113) {
            this.view.showModeContainer();
        } else {
            this.view.hideModeTabs();
        }
    }

    /**
     * Reads the product id from advancedParams, not from the active USB device, and picks one of
     * three layouts: 4114 shows the stereo layout, 4096 hides it and shows the mono layout, and
     * any other id hides stereo and refreshes the output layout.
     */
    public final void applyOutputMode() {
        boolean shouldStereo = ((DeviceSettingsPresenter)this.device).advancedParams.getProductId() == 4114;
        if (shouldStereo) {
            this.view.showStereoLayout();
            this.view.refreshOutputLayout();
            // Returning here keeps the hideStereoLayout below from undoing the stereo layout just
            // shown.
            return;
        }
        this.view.hideStereoLayout();
        boolean shouldMono = ((DeviceSettingsPresenter)this.device).advancedParams.getProductId() == 4096;
        if (shouldMono) {
            this.view.showMonoLayout();
        } else {
            this.view.refreshOutputLayout();
        }
    }

    public final void applyBoost() {
        boolean shouldShowBoost = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.BOOST);
        if (shouldShowBoost) {
            this.view.showBoost();
        } else {
            this.view.hideBoost();
        }
    }

    /**
     * A disabled lock also lifts the locked overlay, not just the lock icon.
     */
    public final void applyLock() {
        boolean shouldShowLock = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.LOCK);
        if (shouldShowLock) {
            this.view.showLock();
        } else {
            this.view.setUnlocked();
            this.view.clearLock();
        }
    }

    public final void applyGain() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.GAIN);
        if (shouldShow) {
            // The int cast truncates toward zero before storing into the float fields, so a max
            // gain of 12.7 becomes 12.0 and -3.5 becomes -3.0; with GAIN disabled both keep their
            // earlier values.
            this.gainMin = (int)((DeviceSettingsPresenter)this.device).advancedParams.getMinGain();
            this.gainMax = (int)((DeviceSettingsPresenter)this.device).advancedParams.getMaxGain();
            this.view.showGain();
        } else {
            this.view.hideGain();
        }
    }

    public final void applyMonitorMix() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.MONITOR_MIX);
        if (shouldShow) {
            this.view.showMonitorMix();
        } else {
            this.view.hideMonitorMix();
        }
    }

    public final void applyCompressor() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.COMPRESSOR);
        if (shouldShow) {
            this.view.showCompressor();
            DeviceSettingsPresenter deviceSettingsPresenter = (DeviceSettingsPresenter)this.device;
            int productId = deviceSettingsPresenter.advancedParams.getProductId();
            // Four compressor levels only for vendor 5357 with product 4113 or 4114. Every other
            // case gets three.
            this.view.setCompressorLevels(deviceSettingsPresenter.advancedParams.getVendorId() == 5357 && (productId == 4113
                                            || productId == 4114) ? 4 : 3);
        } else {
            this.view.hideCompressor();
        }
    }

    public final void applyEq() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.EQ);
        if (shouldShow) {
            this.view.showEq();
        } else {
            this.view.hideEq();
        }
    }

    public final void applyHpf() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.HPF);
        if (shouldShow) {
            this.view.showHpf();
        } else {
            this.view.hideHpf();
        }
    }

    public final void applyMultiChannel() {
        // Uses the active USB device's channel count rather than advancedParams, so it needs no
        // DeviceSettingsPresenter cast; two or more channels show the control.
        boolean shouldShow = this.deviceManager.activeDevice.getChannelCount() > 1;
        if (shouldShow) {
            this.view.showMultiChannel();
        } else {
            this.view.hideMultiChannel();
        }
    }

    /**
     * The stereo swap icon follows the stereo swap mode.
     */
    public final void applyStereoSwapIcon() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.getStereoSwapMode() == AudioDeviceController.Switch.ON;
        if (shouldShow) {
            this.view.showStereoSwapIcon();
        } else {
            this.view.hideStereoSwapIcon();
        }
    }

    /**
     * Sets the view's model layout index from the vendor and product ids held in advancedParams.
     */
    public final void applyCompressorLevel() {
        // A null device leaves the model layout as it was.
        if (this.device == null) {
            return;
        }
        DeviceSettingsPresenter deviceSettingsPresenter = (DeviceSettingsPresenter)this.device;
        int vendorId = deviceSettingsPresenter.advancedParams.getVendorId();
        int productId = deviceSettingsPresenter.advancedParams.getProductId();
        // The checks run in order and the first match wins; MV7 is the fallback for any ids none
        // of them matches, so an unrecognised device still gets layout 1.
        MicDevice.MicModel modelForDevice = UsbProductIds.isMvi(vendorId, productId) ? MicDevice.MicModel.MVI
                : vendorId == 5357 && productId == 4096 ? MicDevice.MicModel.MV5
                : vendorId == 5357 && productId == 4098 ? MicDevice.MicModel.MV51
                : UsbProductIds.isMv88Plus(vendorId, productId) ? MicDevice.MicModel.MV88PLUS : MicDevice.MicModel.MV7;
        // layout index per microphone model
        switch (modelForDevice) {
            case MV7:
                this.view.setModelLayout(1);
                return;
            case MV88PLUS:
                this.view.setModelLayout(2);
                return;
            case MVI:
                this.view.setModelLayout(3);
                return;
            case MV5:
                this.view.setModelLayout(4);
                return;
            case MV51:
                this.view.setModelLayout(5);
                return;
            default:
                return;
        }
    }

    /**
     * The mode always reaches the view first; then, only on the vendor 5357 product 4099 device,
     * modes 6 and 7 hide boost and refresh the mode layout, while any other mode shows boost and
     * passes the mode to the EQ view.
     */
    public void setMode(int mode) {
        this.view.setMode(mode);
        if (isCompatibleDevice()) {
            if (mode == 6 || mode == 7) {
                this.view.hideBoost();
                this.view.refreshModeLayout();
            } else {
                this.view.showBoost();
                this.view.setEqMode(mode);
            }
        }
        DefaultAudioDevice defaultAudioDevice = (DefaultAudioDevice) this.deviceManager.activeDevice;
        // Product 4096 has its own analytics table: mode 2 reports acoustic here but sing below,
        // and modes 4 and up report nothing.
        if (defaultAudioDevice.vendorId == 5357 && defaultAudioDevice.productId == 4096) {
            switch (mode) {
                case 1:
                    this.analytics.reportSpeechButtonTapped();
                    return;
                case 2:
                    this.analytics.reportAcousticButtonTapped();
                    return;
                case 3:
                    this.analytics.reportFlatButtonTapped();
                    return;
                default:
                    return;
            }
        }
        // Modes 5, 6 and 7 all report a flat tap; any other value, such as 0 or 8, reports
        // nothing.
        switch (mode) {
            case 1:
                this.analytics.reportSpeechButtonTapped();
                return;
            case 2:
                this.analytics.reportSingButtonTapped();
                return;
            case 3:
                this.analytics.reportAcousticButtonTapped();
                return;
            case 4:
                this.analytics.reportBandButtonTapped();
                return;
            case 5:
            case 6:
            case 7:
                this.analytics.reportFlatButtonTapped();
                return;
            default:
                return;
        }
    }

    /**
     * Writes the mode to the device only; the view is not changed here.
     */
    public void setDeviceStereoMode(MicDevice.StereoMode newMode) {
        ((DeviceSettingsPresenter)this.device).applyStereoMode(newMode);
    }

    public void setEqFrequencies(int[] freqs) {
        this.view.setEqFrequencies(freqs);
    }

    public void setEqBand(int band, float gain) {
        this.view.setEqBand(band, gain);
    }

    /**
     * Maps indexes 0 to 3 onto the four named presets and writes the result even when nothing
     * matched, so an index such as 4 or -1 writes UNKNOWN.
     */
    public void setEqPreset(int preset) {
        AudioDeviceController.EqPreset newValue = AudioDeviceController.EqPreset.UNKNOWN;
        switch (preset) {
            case 0:
                newValue = AudioDeviceController.EqPreset.EQ_OFF;
                break;
            case 1:
                newValue = AudioDeviceController.EqPreset.EQ_HP;
                break;
            case 2:
                newValue = AudioDeviceController.EqPreset.EQ_PRESENCE;
                break;
            case 3:
                newValue = AudioDeviceController.EqPreset.EQ_HP_PRESENCE;
                break;
        }
        ((DeviceSettingsPresenter)this.device).advancedParams.setSm7Eq(newValue);
    }

    /**
     * The view receives the enum's ordinal, so its index follows the declaration order of
     * EqPreset; UNKNOWN is dropped and leaves the view unchanged.
     */
    public void setSm7Eq(AudioDeviceController.EqPreset preset) {
        if (preset != AudioDeviceController.EqPreset.UNKNOWN) {
            this.view.setSm7Eq(preset.ordinal());
        }
    }

    public void setHpf(int frequency) {
        this.view.setHpf(frequency);
    }

    public void setCompressor(int preset) {
        this.view.setCompressor(preset);
    }

    /**
     * Boost has two levels: true writes BOOST_20DB and false BOOST_0DB; the device is written
     * before the switch is reported.
     */
    public void setBoostEnabled(boolean boostEnabled) {
        ((DeviceSettingsPresenter)this.device).advancedParams.setBoost(boostEnabled ? AudioDeviceController.BoostLevel.BOOST_20DB : AudioDeviceController.BoostLevel.BOOST_0DB);
        this.analytics.reportBoostSwitch(boostEnabled);
    }

    public void setGain(float gain) {
        this.view.setGain(gain);
    }

    public void setLimiter(boolean limiterOn) {
        this.view.setLimiter(limiterOn);
    }

    public void setMonitorMix(int userPercent) {
        this.view.setMonitorMix(userPercent);
    }

    /**
     * Writes the raw mode number to the device; unlike setMode it touches neither the view nor
     * analytics.
     */
    public void setDeviceMode(int mode) {
        ((DeviceSettingsPresenter)this.device).advancedParams.setMode(mode);
    }

    /**
     * Any mode other than LR_STEREO hides both the swap control and its icon. LR_STEREO re-reads
     * the icon's visibility from the device.
     */
    public void setStereoMode(MicDevice.StereoMode newStereoMode) {
        this.view.setStereoMode(newStereoMode);
        if (newStereoMode == MicDevice.StereoMode.LR_STEREO) {
            this.view.showStereoSwap();
            // Re-reading the swap mode lets a swap that is still on show its icon again when
            // LR_STEREO returns.
            applyStereoSwapIcon();
            return;
        }
        this.view.hideStereoSwap();
        this.view.hideStereoSwapIcon();
    }

    public void setStereoSwapResult(boolean stereoSwap) {
        this.view.setStereoSwapResult(stereoSwap);
        // The icon is re-evaluated only while the device reports LR_STEREO.
        if (((DeviceSettingsPresenter)this.device).getStereoMode() == MicDevice.StereoMode.LR_STEREO) {
            applyStereoSwapIcon();
        }
    }

    public final void setStereoSwapFlag(boolean swap) {
        this.swapEnabled = swap;
    }

    public final void applyStereoMode() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.STEREO_MODE);
        if (shouldShow) {
            this.view.showStereoLayout();
        } else {
            this.view.hideStereoLayout();
        }
    }

    public final void applyStereoSwap() {
        boolean shouldShow = ((DeviceSettingsPresenter)this.device).advancedParams.isEnabled(AudioDeviceController.Parameter.STEREO_SWAP);
        if (shouldShow) {
            this.view.showStereoSwap();
        } else {
            this.view.hideStereoSwap();
        }
    }

    /**
     * Only toggles the locked state; unlike applyLock with LOCK disabled, unlocking here does not
     * clear the lock icon.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            this.view.setLocked();
        } else {
            this.view.setUnlocked();
        }
    }

    /**
     * Writes Switch.ON or OFF to the device and then reports it; the view's limiter control is set
     * separately through setLimiter.
     */
    public void setLimiterEnabled(boolean enabled) {
        ((DeviceSettingsPresenter)this.device).advancedParams.setLimiter(enabled ? AudioDeviceController.Switch.ON : AudioDeviceController.Switch.OFF);
        this.analytics.reportLimiterSwitch(enabled);
    }

    /**
     * The swap icon is not refreshed here; setStereoSwapResult and setStereoMode do that.
     */
    public void setStereoSwapEnabled(boolean enabled) {
        ((DeviceSettingsPresenter)this.device).advancedParams.setStereoSwap(enabled ? AudioDeviceController.Switch.ON : AudioDeviceController.Switch.OFF);
        this.analytics.reportStereoSwapSwitch(enabled);
    }

    public void disableHpf() {
        this.view.disableHpf();
    }

    public void enableHpf() {
        this.view.enableHpf();
    }

    /**
     * Modes 6 and 7 on the vendor 5357 product 4099 device show the custom label and stop; every
     * other case, including modes 6 and 7 on other devices, names a new preset from the files in
     * the preset directory.
     */
    public void refreshPresetLabel() {
        DeviceSettingsPresenter deviceSettingsPresenter = (DeviceSettingsPresenter)this.device;
        switch (deviceSettingsPresenter.getMode()) {
            case 6:
            case 7:
                if (isCompatibleDevice()) {
                    this.view.showCustomPresetLabel();
                    return;
                }
                // Leaves the switch so modes 6 and 7 on other devices fall through to the
                // generated name below.
                break;
        }
        PresetStore presetStore = (PresetStore) this.presets;
        String directory = presetStore.getPresetDirectory();
        List<String> presetNames = presetStore.listPresetFiles(directory);
        this.view.setPresetLabel(presetStore.generateNewPresetName(presetNames));
    }

    /**
     * beginRefresh runs before any show or hide call. The stereo swap icon is not part of this
     * pass; setStereoMode and setStereoSwapResult set it.
     */
    public final void refreshAll() {
        this.view.beginRefresh();
        applyStereoMode();
        applyStereoSwap();
        applyHpf();
        applyMonitorMix();
        applyGain();
        applyLock();
        applyBoost();
        applyCompressor();
        applyEq();
        // Runs after applyStereoMode and always shows or hides the same stereo layout by product
        // id, so its choice is the one left on screen.
        applyOutputMode();
        applyCompressorLevel();
        applyMultiChannel();
        // The mode layout and the values come back as when the screen opened, controls shown.
        initMode();
        // Runs the layout listener directly instead of waiting for a layout pass; the cast needs
        // view to be a MicSetupUI, otherwise ClassCastException.
        new MicSetupLayoutListener((MicSetupUI) this.view).onGlobalLayout();
    }
}
