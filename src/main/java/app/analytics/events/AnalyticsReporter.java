/*
 * Implements the analytics event interface by sending each report to the Flurry SDK. The
 * constructor checks the API key and builds the Flurry agent, registering this object as its
 * listener. Each report method does one of two things. It either copies its arguments into a
 * TreeMap of string labels and passes the map to trackEvent, which caps the entry count before
 * calling FlurryAgent.logEvent, or it folds one value into the event name and calls logEvent with
 * no parameters. The only mutable state is the public started flag, which the Flurry session
 * callback sets.
 */
package app.analytics.events;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.logging.Logs;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryPerformance;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends analytics to the back end.
 */
// Ok to have many names for clarity in this specific context.
@SuppressWarnings("PMD.TooManyMethods")
public class AnalyticsReporter implements AnalyticsEvents, FlurryAgentListener { // NOPMD
    /**
     * trackEvent enforces this cap on entries per event. None of the maps built in this class
     * reach the trimming path, because the largest of them have nine entries.
     */
    private static final int MAX_EVENT_PARAMETERS = 10;
    /**
     * Session timeout in ms, handed to the Flurry builder with this reporter as its listener.
     */
    private static final long SESSION_TIMEOUT = 10000;
    /**
     * This is passed to FlurryAgent.Builder.build. The constructor refuses to build the agent if
     * the key is null or empty.
     */
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * onSessionStarted sets this to true, and this class never reads it or sets it back to false.
     * It only shows that at least one session has started since construction.
     */
    public boolean started = false;

    /**
     * Builds the Flurry agent; the SDK itself skips the set-up and logs when it is already
     * initialized.
     */
    public AnalyticsReporter(Context context) { // NOPMD
        // This is logged before the key check, so it appears even when the constructor then
        // throws.
        Logs.logger.info("FlurryAnalytics", "Release version in use.");

        // TextUtils.isEmpty is true for both null and zero length. In either case the constructor
        // throws before Flurry is built, and the caller receives no reporter.
        if (TextUtils.isEmpty(FLURRY_API_KEY)) {
            throw new IllegalArgumentException("API key not specified");
        }
        // Flurry SDK set-up: log level 5, a 10 s session timeout reported to this listener,
        // uncaught exceptions captured.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withLogLevel(5)
                .withContinueSessionMillis(SESSION_TIMEOUT)
                .withListener(this)
                .withCaptureUncaughtExceptions(true)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .withIncludeBackgroundSessionsInMetrics(false)
                .build(context, FLURRY_API_KEY);
    }

    /**
     * Flurry calls this because the constructor registered this object through withListener.
     */
    @Override
    public void onSessionStarted() {
        started = true;
    }

    /**
     * Checks the size of the parameters and records an event to Flurry.
     * Removes items to prevent exceeding the size limit.
     * @param event The name of the event to record.
     * @param params The parameters to report with the event.
     */
    public final void trackEvent(String event, Map<String, String> params) {
        // Only maps with more than ten entries are changed, so a map of exactly ten passes through
        // whole. Trimming works on the caller's map in place, so that map must be mutable and
        // loses the removed entries.
        if (params.size() > MAX_EVENT_PARAMETERS) {
            String errorMsg = "Too many parameters for event '" + event + "', size=" + params.size();
            Logs.logger.error(AnalyticsReporter.class.getSimpleName(), errorMsg);

            // The keys are copied into an array so that removals do not disturb the key set during
            // the loop. With a TreeMap the array is in sorted key order, so the alphabetically
            // last keys are the ones dropped.
            Object[] keys = params.keySet().toArray();
            // Example with 12 entries: i=12 removes keys[11] and i=11 removes keys[10]. The loop
            // stops at i=10, leaving the first ten keys.
            for (int i = params.size(); i > MAX_EVENT_PARAMETERS; --i) {
                params.remove(keys[i - 1]);
            }
        }

        // This is reached whether or not trimming happened.
        FlurryAgent.logEvent(event, params);
    }

    /**
     * Records an event without parameters.
     * @param event The name of the event to record.
     */
    public final void logEvent(String event) {
        // This is the parameterless path, where the event name alone carries the information.
        FlurryAgent.logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportVideoSaved(int fps,
                                 int resolution,
                                 String filePath,
                                 boolean isFrontFacing,
                                 float videoZoomRatio,
                                 long duration,
                                 boolean isTorchOn,
                                 boolean isTorchModeOn,
                                 boolean isFocusLocked) {
        Map<String, String> params = new TreeMap<>();
        params.put("Framerate", String.valueOf(fps));
        params.put("Video Zoom Factor", String.valueOf(videoZoomRatio));
        // File.length() returns 0 for a missing file, so a bad path is reported as "0.00 KB" and
        // does not throw. The long is widened to float for the unit arithmetic.
        float fileSize = new File(filePath).length();
        // The pattern always gives two decimals. DecimalFormat uses the default locale's symbols,
        // so the decimal separator may be a comma.
        DecimalFormat df = new DecimalFormat("0.00");
        String fileSizeText = "";
        // This picks the largest binary unit that keeps the value at 1 or more. For example,
        // 1,572,864 bytes is not below 1,048,576 but is below 1,073,741,824, so it becomes
        // 1,572,864 / 1,048,576 = "1.50 MB". Sizes of 1024^4 bytes or more match no branch, so the
        // Size text stays empty.
        if (fileSize < 1024 * 1024) {
            float sizeinKb = fileSize / 1024f;
            fileSizeText = df.format(sizeinKb) + " KB";
        } else if (fileSize < 1024 * 1024 * 1024) {
            float sizeinMb = fileSize / (1024f * 1024f);
            fileSizeText = df.format(sizeinMb) + " MB";
        } else if (fileSize < 1024L * 1024L * 1024L * 1024L) {
            float sizeinGb = fileSize / (1024f * 1024f * 1024f);
            fileSizeText = df.format(sizeinGb) + " GB";
        }
        params.put("Size", String.valueOf(fileSizeText));
        String cameraString = isFrontFacing ? "Front" : "Back";
        params.put("Camera Direction", cameraString);
        // formatElapsedTime treats its argument as seconds: 125 becomes "02:05" and 3725 becomes
        // "1:02:05".
        params.put("Duration", DateUtils.formatElapsedTime(duration));
        params.put("Torch Active", isTorchOn ? "on" : "off");
        params.put("Torch Mode", isTorchModeOn ? "on" : "off");
        params.put("Focus Mode", isFocusLocked ? "Auto Focus" : "Manual Focus");
        // The resolution gets a "p" suffix, so 1080 becomes "1080p".
        params.put("Video Resolution", String.valueOf(resolution) + "p");
        // The map has nine entries, which is under the cap, so trackEvent sends every one.
        trackEvent("Recording Saved - Video", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFlatButtonTapped() {
        logEvent("Flat button tapped");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAfAeLock(float afX,
                               float afY,
                               int exposureAdjustment,
                               String afType) {
        // The two floats go through String.valueOf, so a position of 0.25f is sent as "0.25".
        Map<String, String> params = new TreeMap<>();
        params.put("Locked", afType);
        params.put("Exposure Adjustment", String.valueOf(exposureAdjustment));
        params.put("AF/AE Position X", String.valueOf(afX));
        params.put("AF/AE Position Y", String.valueOf(afY));
        trackEvent("AF/AE", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportMonitorMixChanged(int monitorMix) {
        Map<String, String> params = new TreeMap<>();
        params.put("Level", Integer.toString(monitorMix));
        trackEvent("Action: Monitor mix value changed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSettings(int audioQuality,
                               int videoFormat,
                               int audioFormat,
                               boolean analyticsEnabled) {
        Map<String, String> params = new TreeMap<>();
        // The three integer settings are sent as raw numbers, and this class does not map them to
        // names.
        params.put("Analytics", analyticsEnabled ? "Yes" : "No");
        params.put("Video Format", String.valueOf(videoFormat));
        params.put("Audio Format", String.valueOf(audioFormat));
        params.put("Audio Quality", String.valueOf(audioQuality));
        trackEvent("Settings", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportRecordingStarted(long freeSpace, int throttleLevel) {
        Map<String, String> params = new TreeMap<>();
        // Integer division by 1000 truncates, so 5,499,999 is sent as "5499".
        params.put("freespace", String.valueOf(freeSpace / 1000));
        params.put("low power mode", String.valueOf(throttleLevel));
        trackEvent("Recording Started", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportRecordingSaveFailed(long freeSpace, String jsonError, int videoResolution, int frameRate) {
        Map<String, String> params = new TreeMap<>();
        // This uses the same truncating division as reportRecordingStarted. jsonError is sent
        // unchanged under "Code".
        params.put("freespace", String.valueOf(freeSpace / 1000));
        params.put("Code", jsonError);
        params.put("Frame rate", String.valueOf(frameRate));
        params.put("Video Resolution", String.valueOf(videoResolution) + "p");
        trackEvent("Recording Save Failed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportLocale(String locale) {
        Map<String, String> params = new TreeMap<>();
        // The same string goes under two keys, so the event carries the locale twice.
        params.put("Locale", locale);
        params.put("language", locale);
        trackEvent("Locale", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAudioSaved(String audioInputName, int sampleRate, int qualityIndex) {
        Map<String, String> params = new TreeMap<>();
        params.put("Audio Input Name", audioInputName);
        params.put("Sample Rate", String.valueOf(sampleRate));
        // The number gets a "k" suffix, so 128 becomes "128k".
        params.put("Audio Format", String.valueOf(qualityIndex) + "k");
        trackEvent("Recording Saved - Audio", params);
    }

    /**
     * This shares the event name "Recording Saved - Audio" with reportAudioSaved and reuses its
     * three keys: Audio Input Name, Sample Rate and Audio Format. It adds five more keys, for
     * eight entries in total.
     */
    @Override
    public void reportAudioSavedDetailed(String applicationName,
                                         int sampleRate,
                                         int bitRate,
                                         String highPassFilterStatus,
                                         String compressorStatus,
                                         boolean leftRightSwapEnabled,
                                         boolean dspDisabled,
                                         int monitorMix) {
        Map<String, String> params = new TreeMap<>();
        params.put("Audio Input Name", applicationName);
        params.put("Sample Rate", String.valueOf(sampleRate));
        params.put("Audio Format", String.valueOf(bitRate) + "k");
        params.put("High Pass Filter", highPassFilterStatus);
        params.put("Compressor", compressorStatus);
        params.put("Left-Right Swap", leftRightSwapEnabled ? "Yes" : "No");
        // The dspDisabled flag is reported under the "DSP Lock" key.
        params.put("DSP Lock", dspDisabled ? "Yes" : "No");
        params.put("Monitor Mix", String.valueOf(monitorMix));
        trackEvent("Recording Saved - Audio", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFirmwareUpdateStarted(String prodName, String packageVersion) {
        Map<String, String> params = new TreeMap<>();
        params.put("Accessory name", prodName);
        params.put("Package version", packageVersion);
        trackEvent("FW: Firmware Update Started", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportRecordingDone(String deviceName,
                                    String audioPresetName,
                                    int monitorMix,
                                    String dynamicsPresetName,
                                    boolean isBassTamerEnabled,
                                    String alcStatus,
                                    boolean isDeEsserEnabled,
                                    boolean isLimitingEnabled,
                                    String compressorValue) {
        // The map has nine entries. The booleans become Yes or No, and isLimitingEnabled here
        // matches the interface's limitingValue by position.
        Map<String, String> params = new TreeMap<>();
        params.put("accessory name", deviceName);
        params.put("MV7 EQ", audioPresetName);
        params.put("Monitor Mix", String.valueOf(monitorMix));
        params.put("Dynamics", dynamicsPresetName);
        params.put("Bass Tamer", isBassTamerEnabled ? "Yes" : "No");
        params.put("Automatic Level Control", alcStatus);
        params.put("De-Esser", isDeEsserEnabled ? "Yes" : "No");
        params.put("limiter", isLimitingEnabled ? "Yes" : "No");
        params.put("Compressor", compressorValue);
        // This event name is distinct from the audio and video save events, so it is counted
        // separately from them.
        trackEvent("Recording Done 2", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFirmwareUpdateShown(String prodName,
                                          String userResponse,
                                          String newVersion) {
        // The three strings are read by position, as accessory name, user response and available
        // version.
        Map<String, String> params = new TreeMap<>();
        params.put("Accessory name", prodName);
        params.put("User response", userResponse);
        params.put("Version available", newVersion);
        trackEvent("Firmware Update shown", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportFirmwareUpdateCompleted(String result,
                                              String prodName,
                                              String previousVersion,
                                              String packageVersion) {
        // The four strings are read by position, as status, accessory name, previous version and
        // package version.
        Map<String, String> params = new TreeMap<>();
        params.put("Status", result);
        params.put("Accessory name", prodName);
        params.put("Version Updated from", previousVersion);
        params.put("Package version updated to", packageVersion);
        trackEvent("FW: Firmware Update Completed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAeAfLocked(boolean isLocked) {
        // The state is folded into the name, giving exactly two events, "AE/AF Locked 1" and
        // "AE/AF Locked 0", with no parameters.
        String event = String.format(Locale.US, "AE/AF Locked %s", isLocked ? "1" : "0");
        logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAboutUserGuides() {
        logEvent("About: MOTIV Device User Guides");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCustomPresetSaved(int index) {
        // The index is sent as plain decimal text, so 2 becomes "2". reportCustomPresetApplied
        // uses the same key.
        Map<String, String> params = new TreeMap<>();
        params.put("Preset Mode", String.valueOf(index));
        trackEvent("Custom Preset Saved", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportHighPassFilterChanged(String newOption) {
        Map<String, String> params = new TreeMap<>();
        params.put("Value", newOption);
        trackEvent("Action: High pass filter value changed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportDeviceConnected(String prodName,
                                      String dspVersion,
                                      String packageVersion,
                                      String webVersion) {
        // The four strings are read by position, as accessory name, DSP version, firmware version
        // and package version.
        Map<String, String> params = new TreeMap<>();
        params.put("Accessory name", prodName);
        params.put("DSP version", dspVersion);
        params.put("Firmware version", packageVersion);
        params.put("Package version", webVersion);
        trackEvent("Device Connected", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportTouchPanelMeteringChanged(boolean isOn) {
        Map<String, String> params = new TreeMap<>();
        // The boolean is reported as "on" or "off" under a single "Value" key.
        // reportTouchPanelDimmingChanged uses the same pattern.
        params.put("Value", isOn ? "on" : "off");
        trackEvent("Touch Panel Audio Metering Changed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportGridOn() {
        logEvent("Grid on");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportStereoWidth(int width) {
        // The width is converted to a string before it is substituted. Each distinct value gives
        // its own event name, so 40 becomes "Stereo Width 40".
        String event = String.format(Locale.US, "Stereo Width %s", String.valueOf(width));
        logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCompressorChanged(String newOption) {
        Map<String, String> params = new TreeMap<>();
        params.put("Value", newOption);
        trackEvent("Action: Compressor value changed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportBoostSwitch(boolean newOption) {
        // As with the other switch reports, the state is carried in the event name, giving two
        // names with no parameters.
        String event = String.format(Locale.US, "Boost switch %s", newOption ? "on" : "off");
        logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportBandButtonTapped() {
        logEvent("Band button tapped");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCustomPresetApplied(int index) {
        Map<String, String> params = new TreeMap<>();
        params.put("Preset Mode", String.valueOf(index));
        trackEvent("Custom Preset Applied", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportStereoSwapSwitch(boolean newOption) {
        // There are two possible event names, "Stereo Swap switch on" and "Stereo Swap switch
        // off".
        String event = String.format(Locale.US, "Stereo Swap switch %s", newOption ? "on" : "off");
        logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportCalibrationSelected() {
        logEvent("Calibration selected");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportLimiterSwitch(boolean newOption) {
        // The limiter state becomes part of the event name, as "on" or "off".
        String event = String.format(Locale.US, "Limiter switch %s", newOption ? "on" : "off");
        logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportMv88TutorialShown() {
        logEvent("MV88+ tutorial shown");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportTorchMode(boolean isOn) {
        // The torch state becomes part of the event name, as "on" or "off".
        String event = String.format(Locale.US, "Torch Mode %s", isOn ? "on" : "off");
        logEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportShowLegal() {
        logEvent("About: Show Legal");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportTouchPanelDimmingChanged(boolean dimming) {
        // The same on/off value mapping is used as for metering, but under a separate event name.
        Map<String, String> params = new TreeMap<>();
        params.put("Value", dimming ? "on" : "off");
        trackEvent("Touch Panel Dimming Changed", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportPlayerOpened() {
        logEvent("Player Opened");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAnalyticsOptOut() {
        // This only records the event. This class keeps no opt-in or opt-out state of its own.
        logEvent("Settings: Analytics Don't Send");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportVideoFocused() {
        logEvent("Video focused");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportPrivacyPolicyShown() {
        logEvent("About: Show Privacy Policy");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSingButtonTapped() {
        logEvent("Sing button tapped");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSettingsMenu() {
        logEvent("Settings Menu");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportGridOff() {
        logEvent("Grid off");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportMicSetup() {
        logEvent("Mic Setup");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportVideoAppGuideShown() {
        logEvent("About: MOTIV Video App User Guide");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAnalyticsOptIn() {
        // This is the counterpart of reportAnalyticsOptOut and also only records an event.
        logEvent("Settings: Analytics Send");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportAcousticButtonTapped() {
        logEvent("Acoustic button tapped");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportEulaShown() {
        logEvent("About: Show End User License Agreement");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSpeechButtonTapped() {
        // This uses a constant event name with no parameters, like the other button-tap reports.
        logEvent("Speech button tapped");
    }

}
