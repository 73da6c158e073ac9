/*
 * Implements every analytics callback with an empty body, so each report is accepted and
 * discarded. Nothing is sent, logged or stored, and no argument is read, including null strings. A
 * caller holding the AnalyticsEvents type can use this in place of the Flurry-backed reporter and
 * make the same calls in any order. Parameter names in several overrides differ from the
 * interface, and because no body reads them, only position and type tie each override to its
 * interface method.
 */
package app.analytics.events;

// Methods are overridden to do nothing.
@SuppressWarnings("PMD.UncommentedEmptyMethodBody")
public class NoOpAnalyticsEvents implements AnalyticsEvents {

    /**
     * The class has no fields, so one instance can be shared by any number of callers. Creating it
     * has no side effects.
     */
    public NoOpAnalyticsEvents() {
        // Nothing to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFlatButtonTapped() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAfAeLock(float afX, float afY, int exposureAdjustment, String afType) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportMonitorMixChanged(int monitorMix) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSettings(int audioQuality, int videoFormat, int audioFormat, boolean analyticsEnabled) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportVideoSaved(int fps, int videoFormat, String videoName, boolean isFrontCamera, float zoomIndex, long durationMillis, boolean isBackLightComp, boolean isLocked, boolean isTorchLightOn) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportRecordingStarted(long freeSpace, int throttleLevel) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportRecordingSaveFailed(long freeSpace, String jsonError, int videoResolution, int frameRate) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportLocale(String locale) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAudioSaved(String audioInputName, int sampleRate, int qualityIndex) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAudioSavedDetailed(String applicationName, int sampleRate, int bitRate, String highPassFilterStatus, String compressorStatus, boolean leftRightSwapEnabled, boolean dspDisabled, int monitorMix) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFirmwareUpdateStarted(String prodName, String packageVersion) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportRecordingDone(String deviceName, String audioPresetName, int monitorMix, String dynamicsPresetName, boolean isBassTamerEnabled, String alcStatus, boolean isDeEsserEnabled, boolean limitingValue, String compressorValue) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFirmwareUpdateShown(String currentVersion, String latestVersion, String description) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFirmwareUpdateCompleted(String result, String prodName, String previousVersion, String packageVersion) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAeAfLocked(boolean isLocked) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAboutUserGuides() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCustomPresetSaved(int index) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportHighPassFilterChanged(String newOption) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportDeviceConnected(String prodName, String dspVersion, String packageVersion, String webVersion) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportTouchPanelMeteringChanged(boolean isOn) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportGridOn() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportStereoWidth(int width) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCompressorChanged(String newOption) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportBoostSwitch(boolean newOption) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportBandButtonTapped() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCustomPresetApplied(int index) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportStereoSwapSwitch(boolean newOption) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCalibrationSelected() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportLimiterSwitch(boolean newOption) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportMv88TutorialShown() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportTorchMode(boolean isOn) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportShowLegal() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportTouchPanelDimmingChanged(boolean dimming) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportPlayerOpened() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAnalyticsOptOut() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportVideoFocused() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportPrivacyPolicyShown() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSingButtonTapped() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSettingsMenu() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportGridOff() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportMicSetup() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportVideoAppGuideShown() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAnalyticsOptIn() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAcousticButtonTapped() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportEulaShown() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSpeechButtonTapped() {

    }

}
