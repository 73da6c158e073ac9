/*
 * Links the active device's controller with the mic setup screen in both directions. The apply
 * methods turn the screen's StereoMode and BeamWidth choices into controller settings. The set
 * methods, applyHpf and applyCompressor take device values and push them to the view, casting view
 * to MicSetupPresenter. attach() must run first: advancedParams stays null until then, so any
 * method that reads it would throw. The query methods answer support, lock and mode questions
 * straight from the controller.
 */
package app.audio.preset;

import android.os.Handler;

import app.audio.dsp.AudioDeviceController;
import app.mic.control.MicDevice;
import app.mic.control.MicSetupPresenter;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import firmware.server.VersionParser;

/********************************************************************************
 * Connects the advanced parameters of the active audio device with the
 * mic setup screen, in both directions.
 ********************************************************************************/
public class DeviceSettingsPresenter implements
        MicDevice,
        AudioDevice.AudioDeviceListener {

    public final AudioDeviceManager audioDeviceMgr;
    public final Handler handler;
    /**
     * Null until attach() assigns the active device's engine; it is not refreshed here if the
     * active device changes later.
     */
    public AudioDeviceController advancedParams;
    /**
     * Every device-to-view method casts this to MicSetupPresenter, so another DeviceListener
     * implementation would fail with ClassCastException.
     */
    public DeviceListener view;

    public DeviceSettingsPresenter(AudioDeviceManager audioDeviceMgr) {
        this.audioDeviceMgr = audioDeviceMgr;
        // The no-argument Handler binds to the calling thread's Looper, so the presenter must be
        // built on a thread that has one.
        this.handler = new Handler();
    }

    /**
     * This and the next three callbacks are empty, so model, firmware, DSP and name changes never
     * reach the view from here.
     */
    public void onModelChanged(String model) {

    }

    public void onFirmwareChanged(String version) {

    }

    public void onDspChanged(String version) {

    }

    public void onDeviceName(String name) {

    }

    /**
     * Values outside the four listed, such as UNKNOWN, match no case and leave the device setting
     * unchanged.
     */
    public void applyStereoMode(StereoMode mode) {
        switch (mode) {
            case BI_DIRECTIONAL:
                advancedParams.setStereoMode(AudioDeviceController.StereoMode.BI_DIRECTIONAL);
                break;
            case LR_STEREO:
                advancedParams.setStereoMode(AudioDeviceController.StereoMode.LR_STEREO);
                break;
            case MS_RAW:
                advancedParams.setStereoMode(AudioDeviceController.StereoMode.MS_RAW);
                break;
            case MONO:
                advancedParams.setStereoMode(AudioDeviceController.StereoMode.MONO);
                break;
        }
    }

    public void applyStereoWidth(BeamWidth beamWidth) {
        // Maps by declaration order of BeamWidth, 0 to 5 giving 60 to 135 degrees in 15 degree
        // steps; ordinal 2 gives WIDTH_90_DEG, and any higher ordinal writes nothing.
        switch (beamWidth.ordinal()) {
            case 0:
                advancedParams.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_60_DEG);
                break;
            case 1:
                advancedParams.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_75_DEG);
                break;
            case 2:
                advancedParams.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_90_DEG);
                break;
            case 3:
                advancedParams.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_105_DEG);
                break;
            case 4:
                advancedParams.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_120_DEG);
                break;
            case 5:
                advancedParams.setStereoWidth(AudioDeviceController.StereoWidth.WIDTH_135_DEG);
                break;
        }
    }


    public void applyHpf(AudioDeviceController.HpfMode hpfMode) {
        // UNKNOWN is ignored; any other mode sets the view position by its ordinal, and only
        // HPF_OFF also disables the control.
        if (hpfMode != AudioDeviceController.HpfMode.UNKNOWN) {
            ((MicSetupPresenter) view).view.setHpf(hpfMode.ordinal());
            if (hpfMode == AudioDeviceController.HpfMode.HPF_OFF) {
                ((MicSetupPresenter) view).view.disableHpf();
            } else {
                ((MicSetupPresenter) view).view.enableHpf();
            }
        }
    }

    public final void setLimiter(AudioDeviceController.Switch limiterMode) {
        // Only ON enables dimming; OFF and UNKNOWN both disable it.
        if (limiterMode == AudioDeviceController.Switch.ON) {
            ((MicSetupPresenter) view).view.enableDimming();
        } else {
            ((MicSetupPresenter) view).view.disableDimming();
        }
    }

    public void setStereoSwap(AudioDeviceController.Switch stereoSwapMode) {
        if (stereoSwapMode != AudioDeviceController.Switch.UNKNOWN) {
            MicSetupPresenter presenter = (MicSetupPresenter) view;
            presenter.view.setStereoSwapResult(stereoSwapMode == AudioDeviceController.Switch.ON);
            // The mode is read back from the controller through the view's own device, and the
            // swap icon is refreshed only in LR_STEREO.
            if (((DeviceSettingsPresenter) presenter.device).getStereoMode() == StereoMode.LR_STEREO) {
                presenter.applyStereoSwapIcon();
            }
        }
    }

    public final void setBoost(AudioDeviceController.Switch boost) {
        // Only ON enables metering; every other value disables it.
        if (boost == AudioDeviceController.Switch.ON) {
            ((MicSetupPresenter) view).view.enableMetering();
        } else {
            ((MicSetupPresenter) view).view.disableMetering();
        }
    }

    public void applyCompressor(AudioDeviceController.CompressorMode level) {
        if (level != null) {
            ((MicSetupPresenter) view).view.setCompressor(level.ordinal());
            // Boost is shown only when the device supports it and reports a known level; any level
            // but BOOST_0DB counts as on.
            if (advancedParams.isEnabled(AudioDeviceController.Parameter.BOOST)) {
                AudioDeviceController.BoostLevel boostLevel = advancedParams.getBoost();
                if (boostLevel != AudioDeviceController.BoostLevel.UNKNOWN) {
                    ((MicSetupPresenter) view).view.setBoost(boostLevel != AudioDeviceController.BoostLevel.BOOST_0DB);
                }
            }
        }
    }

    public final void setUpdatesEnabled(boolean enabled) {
        // The flag goes straight to setMute, so passing true calls setMute(true); EqBandTask calls
        // this with false after each band write.
        advancedParams.setMute(enabled);
    }

    public final boolean hasDimmingAndMetering() {
        // All three checks must pass; the DSP version is compared as a parsed number against
        // 0.1.0, so an older DSP version returns false even when both parameters are supported.
        return advancedParams.isEnabled(AudioDeviceController.Parameter.DIMMING) &&
                advancedParams.isEnabled(AudioDeviceController.Parameter.METERING) &&
                VersionParser.parseVersion(advancedParams.getDspVersion()) >= VersionParser.parseVersion("0.1.0");
    }

    public boolean isLockEnabled() {
        return advancedParams.isEnabled(AudioDeviceController.Parameter.LOCK);
    }

    public boolean isLockOn() {
        return advancedParams.getLockMode() == AudioDeviceController.Switch.ON;
    }

    public boolean isSupported() {
        // Support depends only on the active device's vendor ID; the cast needs a
        // DefaultAudioDevice, and the product is not checked.
        return ((DefaultAudioDevice) audioDeviceMgr.activeDevice).vendorId == 0x14ed;
    }

    /**
     * Frequencies of the five EQ bands; one input/channel combination uses a lower set.
     */
    public final int[] getBandFrequencies() {
        int[] result;
        // Only vendor 0x14ed with product 0x1011 gets the lower set; a fresh array is built on
        // each call, so callers may change it.
        if (advancedParams.getVendorId() == 0x14ed && advancedParams.getProductId() == 0x1011) {
            result = new int[]{100, 250, 1000, 4000, 10000};
        } else {
            result = new int[]{200, 350, 1500, 6000, 10000};
        }
        return result;
    }

    public int getMode() {
        return advancedParams.getMode();
    }

    public StereoMode getStereoMode() {
        // Starts as UNKNOWN so a controller value outside the four mapped cases comes back as
        // UNKNOWN.
        StereoMode stereoMode = StereoMode.UNKNOWN;
        switch (advancedParams.getStereoMode()) {
            case MONO:
                stereoMode = StereoMode.MONO;
                break;
            case LR_STEREO:
                stereoMode = StereoMode.LR_STEREO;
                break;
            case MS_RAW:
                stereoMode = StereoMode.MS_RAW;
                break;
            case BI_DIRECTIONAL:
                stereoMode = StereoMode.BI_DIRECTIONAL;
                break;
        }
        return stereoMode;
    }


    public void attach() {
        // The engine is stored before registering as listener, so a callback delivered during
        // registration already finds advancedParams set.
        advancedParams = audioDeviceMgr.activeDevice.getEngine();
        audioDeviceMgr.activeDevice.setListener(this);
    }

    public final void setStereoMode(AudioDeviceController.StereoMode mode) {
        // Goes through MicSetupPresenter.setStereoMode rather than its view; unmatched values do
        // nothing.
        switch (mode) {
            case MONO:
                ((MicSetupPresenter) view).setStereoMode(StereoMode.MONO);
                break;

            case LR_STEREO:
                ((MicSetupPresenter) view).setStereoMode(StereoMode.LR_STEREO);
                break;

            case BI_DIRECTIONAL:
                ((MicSetupPresenter) view).setStereoMode(StereoMode.BI_DIRECTIONAL);
                break;


            case MS_RAW:
                ((MicSetupPresenter) view).setStereoMode(StereoMode.MS_RAW);
                break;
        }
    }

    // Maps the device's width setting to the position index shown by the view.
    public final void setStereoWidth(AudioDeviceController.StereoWidth sm) {
        // Defaults to position 0, which also covers ordinals 0 to 3; ordinals 6 and 7 share
        // position 3 and 9 and 10 share 5, so ordinal 7 shows as 3.
        int result = 0;
        switch (sm.ordinal()) {
            case 4:
                result = 1;
                break;

            case 5:
                result = 2;
                break;

            case 6:
            case 7:
                result = 3;
                break;

            case 8:
                result = 4;
                break;

            case 9:
            case 10:
                result = 5;
                break;
        }

        ((MicSetupPresenter) view).view.setStereoWidth(result);
    }
}
