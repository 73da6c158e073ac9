/*
 * Sets up the mic controls once the mic setup layout has been laid out. The listener first
 * unregisters itself. It then casts the UI's presenter to MicSetupPresenter and asks that
 * presenter's device, cast to DeviceSettingsPresenter, whether the microphone is supported. A
 * supported device gets its controls shown, is attached, and has every apply step run. Each stored
 * advanced parameter is then pushed into the view, and the compressor level is applied last. An
 * unsupported device gets the unsupported screen. The casts assume these concrete presenter types,
 * and any other type throws ClassCastException.
 */
package app.mic.eqview;

import android.view.ViewTreeObserver;

import app.audio.dsp.AudioDeviceController;
import app.audio.preset.DeviceSettingsPresenter;
import app.mic.control.MicSetupPresenter;

import com.galrera.motiv.video.micsetup.view.MicSetupUI;

public class MicSetupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MicSetupUI ui;

    @Override
    public void onGlobalLayout() {
        MicSetupPresenter presenter;

        // A global layout listener fires on every layout pass, so it is removed first to keep the
        // setup from running again on later passes.
        ui.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        presenter = (MicSetupPresenter)ui.presenter;
        // Any microphone of the supported vendor gets its controls.
        if (((DeviceSettingsPresenter) presenter.device).isSupported()) {
            presenter.view.showDeviceControls();
            ((DeviceSettingsPresenter) presenter.device).attach();
            presenter.applyStereoMode();
            presenter.applyStereoSwap();
            presenter.applyLock();
            presenter.applyHpf();
            presenter.applyMonitorMix();
            presenter.applyGain();
            presenter.applyBoost();
            presenter.applyCompressor();
            presenter.applyOutputMode();
            presenter.applyEq();
            presenter.applyMultiChannel();
            // The dimming and metering controls are shown or hidden per device before the values
            // below are pushed.
            if (((DeviceSettingsPresenter) presenter.device).hasDimmingAndMetering()) {
                presenter.view.showDimmingAndMetering();
            }
            else {
                presenter.view.hideDimmingAndMetering();
            }
            // From here on, values are read from the device presenter's advancedParams and written
            // through its view, which is cast to MicSetupPresenter on each call.
            DeviceSettingsPresenter devicePresenter = (DeviceSettingsPresenter) presenter.device;

            ((MicSetupPresenter) devicePresenter.view).setMode(devicePresenter.advancedParams.getMode());
            ((MicSetupPresenter) devicePresenter.view).setEqFrequencies(devicePresenter.getBandFrequencies());
            ((MicSetupPresenter) devicePresenter.view).setCompressor(devicePresenter.advancedParams.getCompressor().ordinal());
            // Boost is only set when the BOOST parameter is enabled; any level other than
            // BOOST_0DB shows as on.
            if (devicePresenter.advancedParams.isEnabled(AudioDeviceController.Parameter.BOOST)) {
                ((MicSetupPresenter) devicePresenter.view).view.setBoost(devicePresenter.advancedParams.getBoost() != AudioDeviceController.BoostLevel.BOOST_0DB);
            }
            ((MicSetupPresenter) devicePresenter.view).setLimiter(devicePresenter.advancedParams.getLimiterMode() == AudioDeviceController.Switch.ON);
            // EQ bands are numbered 1 to 5, not 0 to 4, and each band's level in dB goes to the
            // view band with the same number.
            for (int i = 1; i <= 5; ++i) {
                ((MicSetupPresenter) devicePresenter.view).setEqBand(i, devicePresenter.advancedParams.getEqBand(i).getDb());
            }
            ((MicSetupPresenter) devicePresenter.view).setStereoSwapResult(devicePresenter.advancedParams.getStereoSwapMode() == AudioDeviceController.Switch.ON);
            // For an UNKNOWN mode the HPF controls are left untouched. HPF_OFF disables them and
            // any other mode enables them. In both cases the mode's ordinal is passed to setHpf as
            // the selected position.
            final AudioDeviceController.HpfMode hpfMode = devicePresenter.advancedParams.getHpf();
            if (hpfMode != AudioDeviceController.HpfMode.UNKNOWN) {
                if (hpfMode == AudioDeviceController.HpfMode.HPF_OFF) {
                    ((MicSetupPresenter) devicePresenter.view).disableHpf();
                }
                else {
                    ((MicSetupPresenter) devicePresenter.view).enableHpf();
                }
                ((MicSetupPresenter) devicePresenter.view).setHpf(hpfMode.ordinal());
            }

            ((MicSetupPresenter) devicePresenter.view).setMonitorMix(devicePresenter.advancedParams.getMonitorMix());
            ((MicSetupPresenter) devicePresenter.view).setGain(devicePresenter.advancedParams.getGain());

            // Stereo mode and width go through the device presenter itself rather than through the
            // cast view.
            devicePresenter.setStereoMode(devicePresenter.advancedParams.getStereoMode());
            devicePresenter.setStereoWidth(devicePresenter.advancedParams.getStereoWidthMode());

            // Like boost, the lock state is only shown when its parameter is enabled.
            if (devicePresenter.advancedParams.isEnabled(AudioDeviceController.Parameter.LOCK)) {
                ((MicSetupPresenter) devicePresenter.view).setLocked(devicePresenter.advancedParams.getLockMode() == AudioDeviceController.Switch.ON);
            }
            ((MicSetupPresenter) devicePresenter.view).setSm7Eq(devicePresenter.advancedParams.getSm7Eq());
            // Runs only when the device presenter reports dimming and metering. It passes the
            // metering value to setBoost and the dimming value to setLimiter.
            if (devicePresenter.hasDimmingAndMetering()) {
                devicePresenter.setBoost(devicePresenter.advancedParams.getMetering());
                devicePresenter.setLimiter(devicePresenter.advancedParams.getDimming());
            }

            // The compressor level is applied after every value above, including the compressor
            // setting, has reached the view.
            presenter.applyCompressorLevel();
        }
        else {
            // Reached when the support check fails.
            presenter.view.showUnsupportedDevice();
        }
    }

    /**
     * Keeps the UI whose root layout and presenter the callback reads.
     */
    public MicSetupLayoutListener(MicSetupUI ui) { this.ui = ui; }

}
