/*
 * Drives recording on the main screen end to end. Each test installs the host with permissions
 * granted, saves audio settings, launches the launcher activity and gives its TextureViews
 * surfaces. It then taps REC and checks what Robolectric's MediaRecorder, storage, broadcasts and
 * views received. The recorder is reached through the AudioLevelProvider singleton, and
 * MainScreenPresenter keeps static state (storageAvailable, recordTimer) that outlives each
 * activity, so the teardown resets it. Settings changes go through inSettings, which moves both
 * activities through their lifecycles in the order Android uses.
 */
package com.galrera.motiv.video.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.TextView;

import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.camera.presenter.MainScreenPresenter;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.appsettings.SettingsActivity;
import com.galrera.motiv.video.appsettings.SettingsScreenTest;
import com.galrera.motiv.video.appsettings.view.AppSettingsView;
import com.galrera.motiv.video.mainscreen.view.WaveformView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Issue 4: recording from the main screen through MainActivity, the presenter and Camera2Adapter,
 * with Robolectric's MediaRecorder and camera as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRecordingTest {

    /**
     * Built in openMainScreen and destroyed in closeMainScreen; inSettings also pauses, stops and
     * restarts it, so it must stay the main screen's controller.
     */
    private ActivityController<?> controller;
    private MainActivity activity;

    /**
     * The order is required: install comes first so permissions and system settings exist when the
     * activity starts, and the preferences are written before launch. Surfaces can only be
     * provided after launch, once the TextureViews exist.
     */
    @Before
    public void openMainScreen() throws Exception {
        MainScreenHost.install(true);
        // The saved audio settings the adapter reads when the camera opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galrera.motiv.video", 0).edit()
                .putInt("current_audio_quality", 44100).putInt("current_audio_format", 128).commit();
        // The saved format 128 is what the first test later expects as a bit rate of 128000.
        controller = MainScreenHost.launch();
        activity = (MainActivity) controller.get();
        MainScreenHost.provideSurfaces(activity);
    }

    @After
    public void closeMainScreen() {
        // storageAvailable is static, so a test that sets it false would block recording in every
        // later test unless it is reset here.
        MainScreenPresenter.storageAvailable = true;
        controller.pause().stop().destroy();
    }

    private MediaRecorderController recorderController() {
        // The cast holds only while the main screen has installed a MediaRecorderController as the
        // provider's source.
        return (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
    }

    /**
     * The same button toggles: a first tap starts recording and the next stops it, as at 460 and
     * 485.
     */
    private void tapRecord() {
        activity.findViewById(R.id.btn_record).performClick();
        // Two idles let a full second pass on the main looper, so the work the tap posts has run
        // before the test reads the recorder.
        MainScreenHost.idle();
        MainScreenHost.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordStartsMediaRecorderWithTheSavedSettingsIntoTheStorageFolder() {
        tapRecord();

        MediaRecorder recorder = recorderController().mediaRecorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // Both path checks below depend on the output path the presenter gave the shadow recorder.
        File output = new File(shadow.getOutputPath());
        String folder = new storage.StorageHelper(activity).getDirectoryPath();
        assertEquals(new File(folder), output.getParentFile());
        // The name must be "VID_", eight digits, "_", six digits and ".mp4"; the name is passed as
        // the message so a mismatch shows it.
        assertTrue(output.getName(), output.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, shadow.getAudioSource());
        assertEquals(128000, shadow.getAudioEncodingBitRate());
        assertEquals(44100, shadow.getAudioSamplingRate());
        // Recording also sets FLAG_KEEP_SCREEN_ON on the window; it is checked by masking the
        // window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** Opens the settings from the main screen, makes the choices there and goes back. */
    private void inSettings(Consumer<AppSettingsView.PreferencesFragment> choices) throws Exception {
        // Taps right after the screen is built are ignored for 1.25 s.
        Thread.sleep(1300);
        activity.findViewById(R.id.btn_settings).performClick();
        // The settings activity is built from the intent the tap started, because Robolectric
        // records the start but does not launch the activity.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity());
        // Main is paused, settings is set up, then main is stopped, matching Android's order when
        // one activity covers another; the return at 430–432 mirrors this.
        controller.pause();
        settings.setup();
        controller.stop();
        // The caller's choices run while settings is resumed, on the fragment held by the settings
        // view.
        choices.accept(((AppSettingsView) settings.get().findViewById(R.id.settings)).settingsFragment);
        settings.pause();
        controller.restart().resume();
        settings.stop().destroy();
        // Coming back reopens the camera, so the preview surfaces are handed over again before the
        // next recording.
        MainScreenHost.provideSurfaces(activity);
    }

    @Test
    public void sampleRateAndBitRateChosenInSettingsAreUsedForTheNextRecording() throws Exception {
        inSettings(screen -> {
            // Index 1 of the quality list and index 0 of the format list are asserted below as
            // 48000 Hz and 96000 bit/s.
            SettingsScreenTest.choose(screen, screen.mAudioQuality, 1);
            SettingsScreenTest.choose(screen, screen.mAudioFormat, 0);
        });

        tapRecord();
        ShadowMediaRecorder shadow = shadowOf(recorderController().mediaRecorder);
        assertEquals(48000, shadow.getAudioSamplingRate());
        assertEquals(96000, shadow.getAudioEncodingBitRate());
    }

    @Test
    public void aCardTakenOutSendsTheNextRecordingToTheFallbackFolder() throws Exception {
        // A phone with an internal volume and a removable card; the card is chosen in the settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A second mounted volume is added so the card becomes one of several media directories.
        ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("emulated/0"), Environment.MEDIA_MOUNTED);
        File card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // The media directory at index 1 is marked removable.
        ShadowEnvironment.setExternalStorageRemovable(activity.getExternalMediaDirs()[1], true);
        // Storage choice 1 selects the card, which the first recording's path confirms.
        inSettings(screen -> SettingsScreenTest.choose(screen, screen.mStoragePath, 1));
        tapRecord();
        assertTrue(shadowOf(recorderController().mediaRecorder).getOutputPath().startsWith(card.getPath()));
        // This tap stops the recording, so the next one starts after the card is gone.
        tapRecord();

        // The card is taken out: its folder is gone and the phone says so.
        Files.walk(card.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        // The removal broadcast carries the card's path; the idle lets the app's receiver handle
        // it before the camera gets new surfaces.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        MainScreenHost.idle();
        MainScreenHost.provideSurfaces(activity);

        tapRecord();
        File output = new File(shadowOf(recorderController().mediaRecorder).getOutputPath());
        // StorageHelper now reports the fallback folder, and the new file must land there and not
        // under the card.
        assertEquals(new File(new storage.StorageHelper(activity).getDirectoryPath()), output.getParentFile());
        assertFalse(output.getPath().startsWith(card.getPath()));
    }

    @Test
    public void recordingTimeAdvancesAndStopHandsTheFileToTheScannerAndTheGallery() throws Exception {
        tapRecord();
        String output = shadowOf(recorderController().mediaRecorder).getOutputPath();
        // The host's recorder writes the video.
        java.nio.file.Files.write(new File(output).toPath(), new byte[] {0, 0, 0, 24});
        // Real time passes so the timer's clock moves past a second; the idle then delivers the
        // update to the view.
        Thread.sleep(1300);
        MainScreenHost.idle();
        assertNotEquals("00:00:00", text(R.id.txt_rec_time));

        tapRecord();
        assertFalse(recorderController().recording);
        // recordTimer is static, and stopping must clear it.
        assertNull(MainScreenPresenter.recordTimer);
        // The reduce keeps the last scan request, so only the broadcast from this stop is checked.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()))
                .reduce((first, second) -> second).get();
        assertEquals(output, scan.getData().getPath());
        // The gallery button carries the last file's path as its content description.
        assertEquals(output, activity.findViewById(R.id.btn_gallery).getContentDescription());
    }

    @Test
    public void theWaveformHoldsEachLevelUpToTheRightEdgeAndKeepsStereoChannelsApart() {
        WaveformView waveform = activity.findViewById(R.id.waveform);
        // A width of 400 sets the right edge that the drawn bars must reach.
        waveform.layout(0, 0, 400, 100);
        // A level reaching it late fills four 1/60 s steps: bars at the first and third.
        waveform.addSamples(0.5f, 3.5 / 60);
        assertEquals(Arrays.asList(0.5f, 0f, 0.5f, 0f), waveform.samples);
        float[] right = {0};
        // The canvas subclass records only the largest right edge among the drawn rectangles.
        waveform.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float r, float bottom, Paint paint) {
                right[0] = Math.max(right[0], r);
            }
        });
        assertEquals(400f, right[0], 0.01f);

        waveform.reset();
        waveform.setMode(false);
        waveform.addSamples(0.2f, 0);
        waveform.addSamples(0.6f, 1.5 / 60);
        // After the 0.2 level, the 0.6 level 1.5 steps later leaves only 0.6 and a 0 in the
        // samples.
        assertEquals(Arrays.asList(0.6f, 0f), waveform.samples);
        // One step past a full buffer drops a whole frame: channel 0 stays first.
        waveform.reset();
        // maxBars + 0.5 steps overruns the buffer by one step.
        waveform.addSamples(0.5f, (waveform.maxBars + 0.5) / 60);
        assertEquals(0.5f, waveform.samples.get(0), 0f);
    }

    @Test
    public void lowStorageStopsTheRecordingAndWarns() throws Exception {
        tapRecord();
        String folder = new storage.StorageHelper(activity).getDirectoryPath();
        // 150 MiB free of 1 GiB.
        ShadowStatFs.registerStats(folder, 262144, 38400, 38400);
        MainScreenPresenter presenter = activity.presenter;
        presenter.cancelStorageTimer();
        // The timer is restarted so its next check reads the newly registered stats.
        presenter.startStorageTimer(30000);
        Thread.sleep(500);
        MainScreenHost.idle();

        assertFalse(recorderController().recording);
        assertEquals(activity.getString(R.string.main_storage_warning), text(R.id.txt_status));
        assertEquals("Free 15%", text(R.id.txt_storage));

        // Space freed: the screen is usable again and REC records.
        ShadowStatFs.registerStats(folder, 262144, 262144, 262144);
        MainScreenHost.idle();
        assertTrue(activity.findViewById(R.id.btn_record).isShown());
        tapRecord();
        assertTrue(recorderController().recording);
    }

    @Test
    public void batteryBroadcastUpdatesTheBatteryIndicator() {
        // Level 45 on a scale of 50 gives 45 / 50 = 90%.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        MainScreenHost.idle();
        assertEquals("Battery 90% (charging)", text(R.id.txt_battery));
    }

    @Test
    public void approachingMaxFileSizeHandsTheRecorderTheNextFile() {
        tapRecord();
        MediaRecorder recorder = recorderController().mediaRecorder;
        // The info listener is called directly, as the recorder would call it near its size limit;
        // the presenter's deviceName then holds the next file's path.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, 0);
        assertTrue(activity.presenter.deviceName, new File(activity.presenter.deviceName).getName()
                .matches("VID_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void recordWithoutStorageDoesNotStartAndTellsTheUser() {
        // Static, so it affects the presenter before the tap; it is reset in closeMainScreen.
        MainScreenPresenter.storageAvailable = false;
        tapRecord();
        assertFalse(recorderController().recording);
        assertEquals(activity.getString(R.string.main_insufficient_storage), text(R.id.txt_status));
    }
}
