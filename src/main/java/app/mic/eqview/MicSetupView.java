/*
 * Declares the calls a mic setup presenter makes on its screen, with no behaviour of its own. Most
 * controls come as a value setter plus a separate show/hide or enable/disable pair, so a value and
 * its visibility are set by different calls. Screen-wide calls, refreshes and dialogs sit beside
 * these. setListener and setActivity give the view its listener and its host activity.
 */
package app.mic.eqview;

import androidx.appcompat.app.AppCompatActivity;

import app.mic.control.MicDevice;

/**
 * The mic setup screen as its presenters see it. MicSetupUI implements it; the presenters show,
 * hide and set each control through it.
 */
public interface MicSetupView {

    void setupView();

    void updateView();

    void setListener(MicSetupViewListener listener);

    void setActivity(AppCompatActivity activity);

    void setOrientation(int orientation);

    void setDeviceName(String deviceName);

    void setModelLayout(int productModel);

    void beginRefresh();

    void showDeviceControls();

    void showUnsupportedDevice();

    void reportDeviceConnectedDelayed(long delay);

    void hideProgress();

    void setGain(float dbValue);

    void showGain();

    void hideGain();

    void setBoost(boolean isBoostOn);

    void showBoost();

    void hideBoost();

    void setMode(int mode);

    void setEqMode(int mode);

    void refreshModeLayout();

    void showModeContainer();

    void hideModeTabs();

    void showMonoLayout();

    void refreshOutputLayout();

    /**
     * setEqFrequencies passes all band frequencies as one int array. setEqBand sets a single band,
     * chosen by index, to a float gain.
     */
    void setEqFrequencies(int[] eqBandFrequencies);

    void setEqBand(int band, float gain);

    void showEq();

    void hideEq();

    void refreshEqualizer();

    /**
     * setSm7Eq takes an index rather than a gain value.
     */
    void setSm7Eq(int index);

    void setHpf(int value);

    void showHpf();

    void hideHpf();

    void enableHpf();

    void disableHpf();

    void setCompressor(int value);

    void setCompressorLevels(int numLevels);

    void showCompressor();

    void hideCompressor();

    void setLimiter(boolean enabled);

    void setMonitorMix(int monitorMix);

    void showMonitorMix();

    void hideMonitorMix();

    void showLock();

    void clearLock();

    void setLocked();

    void setUnlocked();

    void showStereoLayout();

    void hideStereoLayout();

    /**
     * The stereo mode is typed as MicDevice.StereoMode, while setMode and setEqMode take plain
     * ints.
     */
    void setStereoMode(MicDevice.StereoMode mode);

    void setStereoWidth(int angle);

    void showStereoSwap();

    void hideStereoSwap();

    void setStereoSwapResult(boolean result);

    void showStereoSwapIcon();

    void hideStereoSwapIcon();

    void showMultiChannel();

    void hideMultiChannel();

    void showDimmingAndMetering();

    void hideDimmingAndMetering();

    void enableMetering();

    void disableMetering();

    void enableDimming();

    void disableDimming();

    void setMeterValue(float level);

    void setPresetLabel(String suggestedPresetFileName);

    void showCustomPresetLabel();

    /**
     * Like setPresetLabel, this takes the preset file name as a String.
     */
    void showFileExistsDialog(String presetFileName);

    /**
     * What the view reports to: the mic setup presenter, which the view casts back to its class.
     */
    interface MicSetupViewListener {
    }
}
