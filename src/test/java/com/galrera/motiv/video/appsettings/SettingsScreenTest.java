/*
 * Robolectric tests for SettingsActivity. setUp registers two shadow cameras with the same
 * capabilities and sets the active audio device. open starts the screen through
 * SettingsActivity.start from a plain activity and records each controller so tearDown can close
 * it. row, summary and choose lay out the preference list and its dialogs so that taps and reads
 * behave as they do on a drawn screen. Video, audio and storage values are checked in the private
 * "com.galrera.motiv.video" preferences and read back through CameraCapabilities and
 * StorageHelper. Theme and analytics are checked in the default preferences.
 */
package com.galrera.motiv.video.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.fragment.AboutFragment;
import app.analytics.events.AnalyticsReporter;
import app.analytics.events.NoOpAnalyticsEvents;
import app.camera.capabilities.CameraCapabilities;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.appsettings.view.AppSettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storage.StorageHelper;

/**
 * The settings screen as the main screen opens it: SettingsActivity.start with a camera id and
 * whether it is the front camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Video, audio and storage keys live in this app-named private file, which is separate
        // from the default preferences that the theme and analytics tests read.
        prefs = app.getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Cameras "0" and "1" get identical characteristics. Front or back is decided only by the
        // flag passed to open.
        shadowOf(cameras).addCamera("0", camera());
        shadowOf(cameras).addCamera("1", camera());
        // The main screen makes the built-in microphone the active device before anything else.
        AudioDeviceManager.INSTANCE.activeDevice = new BuiltinMicrophone(app);
    }

    /** A camera recording 1080p and 4K at 30 and 60 fps. */
    private static CameraCharacteristics camera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // Only the PRIVATE output format gets sizes: 1920x1080 and 3840x2160.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, new Size(3840, 2160))
                .build());
        // Two fixed ranges, each with equal bounds, so each size offers 30 and 60 fps.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(30, 30), new Range<>(60, 60)});
        return characteristics;
    }

    /** Screens opened by a test, closed after it so that no later night-mode change recreates them. */
    private final List<ActivityController<SettingsActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Skips controllers whose activity is already destroyed, such as the one the theme test
        // recreates.
        for (ActivityController<SettingsActivity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * A throwaway set-up Activity stands in as the caller. start records its intent on that
     * activity's shadow, getNextStartedActivity takes the intent, and the settings activity is
     * built from it so the camera id and front flag reach it as extras. Idling the main looper
     * afterwards runs any work the screen posted during setup.
     */
    private ActivityController<SettingsActivity> open(String camId, boolean front) {
        Activity mainScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsActivity.start(mainScreen, camId, front);
        Intent intent = shadowOf(mainScreen).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AppSettingsView.PreferencesFragment screen(SettingsActivity activity) {
        return ((AppSettingsView) activity.findViewById(R.id.settings)).settingsFragment;
    }

    /** The preference's row on screen, laid out as drawn. */
    private static View row(AppSettingsView.PreferencesFragment screen, ListPreference preference) {
        // The RecyclerView has no child rows until it has been measured and laid out. A 1080 by
        // 4000 px box gives it room to bind rows far down the list.
        RecyclerView list = screen.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(android.R.id.title);
            // Rows are found by their title text. contentEquals compares the CharSequence
            // contents, so a styled title still matches.
            if (title != null && preference.getTitle().toString().contentEquals(title.getText())) {
                return row;
            }
        }
        // Fails with the preference title instead of returning null.
        throw new AssertionError("no row " + preference.getTitle());
    }

    /** The value shown under the row's title. */
    private static String summary(AppSettingsView.PreferencesFragment screen, ListPreference preference) {
        TextView summary = row(screen, preference).findViewById(android.R.id.summary);
        // Requires the summary to be visible, not just present in the layout.
        assertTrue(summary.isShown());
        return summary.getText().toString();
    }

    /** Taps the preference's row, then the entry at index in the list it opens, as the user does. */
    public static void choose(AppSettingsView.PreferencesFragment screen, ListPreference preference, int index) {
        View row = row(screen, preference);
        // Only a visible, enabled row may be tapped, as a user could.
        assertTrue(row.isShown() && row.isEnabled());
        row.performClick();
        // Frames pass, as on screen: a drawn window holds back posted work until its next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Keeps the last showing AlertDialog in the list, so a dialog left over from an earlier
        // choose does not get picked. If none is showing, list stays null and the next line
        // throws.
        AlertDialog list = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                list = (AlertDialog) dialog;
            }
        }
        ListView entries = list.getListView();
        // The dialog's ListView is laid out in a 1080 by 1920 px box so it has child views.
        // getChildAt(index) matches the entry position only while the list starts at its first
        // entry.
        entries.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, 1080, 1920);
        View entry = entries.getChildAt(index);
        assertTrue(entry.isShown());
        // performItemClick passes the position and id to the dialog's item listener, which is the
        // same route a real tap takes.
        entries.performItemClick(entry, index, entries.getItemIdAtPosition(index));
        // Gives the dialog dismissal and the preference-change callbacks time to run before the
        // caller checks storage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void opensWithTheCurrentValuesOfTheGivenCamera() {
        // These values are stored before the screen opens. apply() updates the in-memory map at
        // once, so the new screen reads them. The front screen for camera "1" reads the front keys
        // 1080 and 60, giving "1080p 60 fps". The back screen for camera "0" reads 2160 and 30,
        // giving "4K 30 fps".
        prefs.edit().putInt("current_video_resolution_key", 2160).putInt("current_video_fps_key", 30)
                .putInt("current_video_front_resolution_key", 1080).putInt("current_video_front_fps_key", 60)
                .putInt("current_audio_quality", 48000).putInt("current_audio_format", 128).apply();

        AppSettingsView.PreferencesFragment front = screen(open("1", true).get());
        assertEquals("1080p 60 fps", summary(front, front.mVideoResolution));
        assertEquals("48 kHz", summary(front, front.mAudioQuality));
        assertEquals("AAC 128 kbps", summary(front, front.mAudioFormat));

        AppSettingsView.PreferencesFragment back = screen(open("0", false).get());
        assertEquals("4K 30 fps", summary(back, back.mVideoResolution));
    }

    @Test
    public void videoQualityIsWrittenForTheMainScreensCamera() {
        AppSettingsView.PreferencesFragment back = screen(open("0", false).get());
        // Entry value 1 on the back camera is 1080p at 60 fps. Choosing it writes 1080 to the back
        // resolution key, and CameraCapabilities then reads 60 fps.
        assertEquals("1080p 60 fps", back.mVideoResolution.getEntryValues()[1].toString());
        choose(back, back.mVideoResolution, 1);
        assertEquals(1080, prefs.getInt("current_video_resolution_key", 0));
        assertEquals(60, new CameraCapabilities(app, "0", false).getVideoFps());

        AppSettingsView.PreferencesFragment front = screen(open("1", true).get());
        // Entry 2 on the front screen writes 2160 to the front key and gives 30 fps. Camera "0"
        // still reads 60, because each camera keeps its own keys.
        choose(front, front.mVideoResolution, 2);
        assertEquals(2160, prefs.getInt("current_video_front_resolution_key", 0));
        assertEquals(30, new CameraCapabilities(app, "1", true).getVideoFps());
        assertEquals(60, new CameraCapabilities(app, "0", false).getVideoFps());
    }

    @Test
    public void sampleRateAndBitRateAreWrittenForTheNextRecording() {
        AppSettingsView.PreferencesFragment screen = screen(open("0", false).get());
        // Index 0 of each list corresponds to the first element of AppSettingsView.sampleRates and
        // aacRates, stored here as 44100 and 96.
        choose(screen, screen.mAudioQuality, 0);
        choose(screen, screen.mAudioFormat, 0);
        CameraCapabilities next = new CameraCapabilities(app, "0", false);
        assertEquals(AppSettingsView.sampleRates[0], next.getAudioQuality());
        assertEquals(AppSettingsView.aacRates[0], next.getAudioFormat());
        assertEquals(44100, prefs.getInt("current_audio_quality", 0));
        assertEquals(96, prefs.getInt("current_audio_format", 0));
    }

    @Test
    public void chosenStorageFolderIsWhereVideosGo() throws Exception {
        SettingsActivity activity = open("0", false).get();
        File internal = folder.newFolder("emulated", "0", "Motiv Video");
        File card = folder.newFolder("card", "Motiv Video");
        AppSettingsView view = activity.findViewById(R.id.settings);
        // Gives the view two candidate folders, then calls onStop and drains the looper before
        // reading the storage preference. Every storage test here follows this order.
        view.setStorageDirectoryList(new File[]{internal, card});
        view.onStop();
        shadowOf(Looper.getMainLooper()).idle();

        ListPreference storage = screen(activity).mStoragePath;
        // With nothing chosen yet, the summary shows the internal-storage label, and the second
        // entry carries the card label.
        assertEquals(activity.getString(R.string.txt_storage_internal), summary(screen(activity), storage));
        assertEquals(activity.getString(R.string.txt_storage_sd_card), storage.getEntries()[1].toString());
        choose(screen(activity), storage, 1);
        // Choosing the second entry stores the card path and sets the directory-check flag, and
        // StorageHelper then returns that path.
        assertEquals(card.getPath(), prefs.getString("prefsDirectoryPath", null));
        assertTrue(prefs.getBoolean("prefsDirectoryCheck", false));
        assertEquals(card.getPath(), new StorageHelper(app).getDirectoryPath());

        // A chosen folder that is gone (the card was taken out) is not used.
        assertTrue(card.delete());
        assertNotEquals(card.getPath(), new StorageHelper(app).getDirectoryPath());
    }

    @Test
    public void theStorageChoiceOutlastsThePhoneMovingAndNotTheCardBeingRemoved() throws Exception {
        // The linear-acceleration sensor is registered before the screen opens, so it is available
        // when the screen starts.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(acceleration);
        SettingsActivity activity = open("0", false).get();
        File card = folder.newFolder("card", "Motiv Video");
        AppSettingsView view = activity.findViewById(R.id.settings);
        view.setStorageDirectoryList(new File[]{folder.newFolder("emulated", "0", "Motiv Video"), card});
        view.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        choose(screen(activity), screen(activity).mStoragePath, 1);

        // An acceleration of 3 on the x axis, followed by 2 s of looper time, leaves the stored
        // card path in effect.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
                .setValues(new float[]{3f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(card.getPath(), new StorageHelper(app).getDirectoryPath());

        // A media-removed broadcast for the card's file Uri clears the directory-check flag.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(prefs.getBoolean("prefsDirectoryCheck", true));
    }

    @Test
    public void aSingleStorageFolderLeavesTheChoiceAlone() {
        SettingsActivity activity = open("0", false).get();
        AppSettingsView view = activity.findViewById(R.id.settings);
        // With only one folder offered, choosing entry 0 never writes a directory path.
        view.setStorageDirectoryList(new File[]{app.getFilesDir()});
        view.onStop();
        shadowOf(Looper.getMainLooper()).idle();

        choose(screen(activity), screen(activity).mStoragePath, 0);
        assertFalse(prefs.contains("prefsDirectoryPath"));
    }

    @Test
    public void themeChoiceSetsNightModeAndRecreatesTheScreen() {
        SettingsActivity activity = open("0", false).get();
        AppSettingsView.PreferencesFragment screen = screen(activity);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

        // Choosing the light theme sets night mode to NO and writes both theme checkboxes in the
        // default preferences. Idling lets the recreation run, which destroys this activity.
        screen.lightThemePreference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(defaults.getBoolean("prefsCheckboxLightTheme", false));
        assertFalse(defaults.getBoolean("prefsCheckboxDarkTheme", true));
        assertTrue(activity.isDestroyed());

        // A fresh screen is opened because the previous one was destroyed. The system-theme click
        // sets FOLLOW_SYSTEM without any idling, unchecks light, and clears its stored flag.
        screen = screen(open("0", false).get());
        screen.systemThemePreference.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertFalse(screen.lightThemePreference.isChecked());
        assertFalse(defaults.getBoolean("prefsCheckboxLightTheme", true));
    }

    @Test
    public void analyticsChoiceDecidesWhetherTheScreensReport() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored before opening, so both the settings presenter and the about fragment's presenter
        // are built with the no-op analytics object.
        defaults.edit().putBoolean("prefsSendAnalytics", false).apply();

        SettingsActivity settings = open("0", false).get();
        assertTrue(settings.presenter.analytics instanceof NoOpAnalyticsEvents);
        AboutFragment about = (AboutFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.about_fragment_container_view);
        assertTrue(about.presenter.analytics instanceof NoOpAnalyticsEvents);

        AppSettingsView.PreferencesFragment screen = screen(settings);
        assertFalse(screen.sendAnalyticsChkBox.isChecked());
        // Checking send unchecks don't-send and stores true. Only a screen opened after this
        // change gets an AnalyticsReporter, because the choice is read when the screen is created.
        screen.sendAnalyticsChkBox.performClick();
        assertFalse(screen.dontSendAnalyticsChkBox.isChecked());
        assertTrue(defaults.getBoolean("prefsSendAnalytics", false));
        assertTrue(open("0", false).get().presenter.analytics instanceof AnalyticsReporter);
    }
}
