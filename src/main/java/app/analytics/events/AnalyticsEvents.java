/*
 * Declares one void callback for each reportable user action, setting change, recording result or
 * firmware step, and every argument is a primitive or a string. AnalyticsReporter turns each call
 * into a Flurry event, and NoOpAnalyticsEvents discards every call. Code that holds this type can
 * therefore switch between sending and not sending without other changes. No method returns a
 * value or reports failure, and the interface sets no order between calls.
 */
package app.analytics.events;

/**
 * Defines events for analytics.
 */
@SuppressWarnings("PMD.TooManyMethods")
public interface AnalyticsEvents {

    public void reportFlatButtonTapped();

    /**
     * AnalyticsReporter sends afType under the key "Locked" and sends the two floats as text, so
     * 0.5f becomes "0.5".
     */
    public void reportAfAeLock(float afX,
                               float afY,
                               int exposureAdjustment,
                               String afType);

    public void reportMonitorMixChanged(int monitorMix);

    public void reportSettings(int audioQuality,
                               int videoFormat,
                               int audioFormat,
                               boolean analyticsEnabled);

    /**
     * AnalyticsReporter treats filename as a path and measures that file to report its size. It
     * passes duration to DateUtils.formatElapsedTime, which reads the value as seconds.
     */
    public void reportVideoSaved(int fps,
                                 int resolution,
                                 String filename,
                                 boolean isFrontFacing,
                                 float videoZoomRatio,
                                 long duration,
                                 boolean isTorchOn,
                                 boolean isTorchModeOn,
                                 boolean isFocusLocked);

    /**
     * AnalyticsReporter reports freeSpace divided by 1000 with integer division, so the remainder
     * is dropped.
     */
    public void reportRecordingStarted(long freeSpace, int throttleLevel);

    public void reportRecordingSaveFailed(long freeSpace, String jsonError, int videoResolution, int frameRate);

    public void reportLocale(String locale);

    public void reportAudioSaved(String audioInputName, int sampleRate, int qualityIndex);

    /**
     * AnalyticsReporter sends this under the same event name as reportAudioSaved, so both arrive
     * as one event type. This one carries more entries.
     */
    public void reportAudioSavedDetailed(String applicationName,
                                         int sampleRate,
                                         int bitRate,
                                         String highPassFilterStatus,
                                         String compressorStatus,
                                         boolean leftRightSwapEnabled,
                                         boolean dspDisabled,
                                         int monitorMix);

    public void reportFirmwareUpdateStarted(String prodName, String packageVersion);

    /**
     * The boolean named limitingValue is sent by AnalyticsReporter as the "limiter" entry, with
     * the value Yes or No.
     */
    public void reportRecordingDone(String deviceName,
                                    String audioPresetName,
                                    int monitorMix,
                                    String dynamicsPresetName,
                                    boolean isBassTamerEnabled,
                                    String alcStatus,
                                    boolean isDeEsserEnabled,
                                    boolean limitingValue,
                                    String compressorValue);

    /**
     * AnalyticsReporter reads these three strings by position, as accessory name, user response
     * and available version, whatever names are declared here.
     */
    public void reportFirmwareUpdateShown(String currentVersion,
                                          String latestVersion,
                                          String description);

    /**
     * AnalyticsReporter reads these strings by position, as status, accessory name, previous
     * version and package version.
     */
    public void reportFirmwareUpdateCompleted(String result,
                                              String previousVersion,
                                              String newVersion,
                                              String packageVersion);

    /**
     * AnalyticsReporter folds the flag into the event name and sends no parameters. The two states
     * therefore arrive as two distinct events.
     */
    public void reportAeAfLocked(boolean isLocked);

    public void reportAboutUserGuides();

    public void reportCustomPresetSaved(int index);

    public void reportHighPassFilterChanged(String newOption);

    /**
     * AnalyticsReporter reads these four strings by position, as accessory name, DSP version,
     * firmware version and package version.
     */
    public void reportDeviceConnected(String currentVersion,
                                      String latestVersion,
                                      String description,
                                      String packageVersion);

    public void reportTouchPanelMeteringChanged(boolean isOn);

    public void reportGridOn();

    /**
     * AnalyticsReporter puts the width into the event name, so each distinct width becomes its own
     * event.
     */
    public void reportStereoWidth(int stereoWidth);

    public void reportCompressorChanged(String newOption);

    public void reportBoostSwitch(boolean newOption);

    public void reportBandButtonTapped();

    public void reportCustomPresetApplied(int index);

    public void reportStereoSwapSwitch(boolean newOption);

    public void reportCalibrationSelected();

    public void reportLimiterSwitch(boolean newOption);

    public void reportMv88TutorialShown();

    public void reportTorchMode(boolean isOn);

    public void reportShowLegal();

    public void reportTouchPanelDimmingChanged(boolean enabled);

    public void reportPlayerOpened();

    public void reportAnalyticsOptOut();

    public void reportVideoFocused();

    public void reportPrivacyPolicyShown();

    public void reportSingButtonTapped();

    public void reportSettingsMenu();

    public void reportGridOff();

    public void reportMicSetup();

    public void reportVideoAppGuideShown();

    public void reportAnalyticsOptIn();

    public void reportAcousticButtonTapped();

    public void reportEulaShown();

    public void reportSpeechButtonTapped();

}
