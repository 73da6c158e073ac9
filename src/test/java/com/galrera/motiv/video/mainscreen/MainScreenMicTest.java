package com.galrera.motiv.video.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.SelectedDeviceTracker;
import app.usb.audio.UsbAudioDevice;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.about.view.AboutView;
import com.galrera.motiv.video.appsettings.SettingsActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.ShadowStandInUsbManager;
import usbmic.StandInMicrophone;

/**
 * Issue 6 as the main screen shows it: the stand-in USB microphone plugged in and out, and the
 * audio levels on the meter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class, ShadowStandInUsbManager.class})
public class MainScreenMicTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StandInMicrophone mic;

    private ActivityController<? extends Activity> main;

    @After
    public void tearDown() {
        // The level thread reads on until released.
        ((MediaRecorderController) AudioLevelProvider.INSTANCE.source).releaseThread();
        for (StandInMicrophone attached : StandInMicrophone.attached.values()) {
            attached.unplug(app);
        }
        // A microphone unplugged after the main screen has gone stays the recorder's input type.
        ((MediaRecorderController) AudioLevelProvider.INSTANCE.source).deviceType = -1;
        AudioDeviceManager.INSTANCE.activeDevice.close();
    }

    private ActivityController<? extends Activity> start() throws Exception {
        // The device manager is the app's singleton: it outlives the activities of other tests.
        AudioDeviceManager.INSTANCE.observers.clear();
        SelectedDeviceTracker.instance = null;
        MainScreenHost.install(true);
        // Not the first run: the welcome cards are not shown and the preview starts at once.
        app.getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE).edit()
                .putBoolean("prefsWelcomeScreen", false).commit();
        ActivityController<? extends Activity> controller = MainScreenHost.launch();
        MainScreenHost.provideSurfaces(controller.get());
        return controller;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the app talk to the device on its threads while the main looper runs. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private MainActivity plugIn(StandInMicrophone mic, String name) throws Exception {
        main = start();
        MainActivity activity = (MainActivity) main.get();
        this.mic = mic;
        mic.plugIn(app, true);
        // The name shows at once; the device's versions are read when it is ready.
        await(() -> name.equals(text(activity, R.id.txt_device_name))
                && !"".equals(String.valueOf(((UsbAudioDevice) AudioDeviceManager.INSTANCE.activeDevice).getFirmwareVersion())));
        return activity;
    }

    @Test
    public void pluggingInATextProtocolMicShowsItsStatus() throws Exception {
        MainActivity activity = plugIn(StandInMicrophone.textProtocol(), "Stand-in Mic T");
        await(() -> "Gain 21 dB".equals(text(activity, R.id.txt_gain)) && "Mix 50%".equals(text(activity, R.id.txt_monitor_mix)));
        assertEquals("Mono", text(activity, R.id.txt_channels));
        // The preview restarts for the new input and brings REC back, which records.
        View record = activity.findViewById(R.id.btn_record);
        await(record::isShown);
        record.performClick();
        await(() -> ((MediaRecorderController) AudioLevelProvider.INSTANCE.source).recording);
    }

    @Test
    public void aMicrophonePluggedInWhileSettingsIsOpenReachesTheAboutRows() throws Exception {
        ActivityController<? extends Activity> main = start();
        // Taps right after the screen is built are ignored for 1.25 s.
        Thread.sleep(1300);
        main.get().findViewById(R.id.btn_settings).performClick();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        settings.setup();
        main.stop();

        mic = StandInMicrophone.textProtocol();
        mic.plugIn(app, true);
        AboutView about = settings.get().findViewById(R.id.about_screen_view);
        await(() -> about.adapter.rows.stream().anyMatch(row -> app.getString(R.string.txt_about_firmware_version).equals(row.title)
                && "2.1.0".equals(row.subtitle))
                && about.adapter.rows.stream().anyMatch(row -> app.getString(R.string.txt_about_check_for_firmware_update).equals(row.title)));
        // back to the main screen
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
    }

    @Test
    public void pluggingInARegisterProtocolMicShowsItsStatus() throws Exception {
        MainActivity activity = plugIn(StandInMicrophone.registerProtocol(), "Stand-in Mic R");
        assertEquals("Mono", text(activity, R.id.txt_channels));
        // The main screen has gain and monitor mix only for the text-protocol products.
        assertFalse(activity.findViewById(R.id.txt_gain).isShown());
        assertFalse(activity.findViewById(R.id.txt_monitor_mix).isShown());
    }

    @Test
    public void unpluggingFallsBackToTheBuiltInMicrophone() throws Exception {
        MainActivity activity = plugIn(StandInMicrophone.stereoTextProtocol(), "Stand-in Mic S");
        await(() -> "Stereo".equals(text(activity, R.id.txt_channels)));

        mic.unplug(app);
        MainScreenHost.idle();

        assertEquals("Built-in microphone", text(activity, R.id.txt_device_name));
        assertEquals("Mono", text(activity, R.id.txt_channels));
    }

    @Test
    public void destroyingTheMainScreenClosesTheMicsConnection() throws Exception {
        plugIn(StandInMicrophone.textProtocol(), "Stand-in Mic T");
        main.pause().stop().destroy();
        assertTrue(mic.connection.closed);
    }

    /** The microphone's samples, as Android's AudioRecord reads them. */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        public volatile short amplitude;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, amplitude);
            return sizeInShorts;
        }
    }

    @Test
    public void audioLevelsDriveTheMeterAndTheOverloadLed() throws Exception {
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSource(microphone);
        MainActivity activity = (MainActivity) start().get();
        ProgressBar meter = activity.findViewById(R.id.level_meter);
        View led = activity.findViewById(R.id.main_overload_led);
        MainScreenHost.idle();
        assertEquals(0, meter.getProgress());
        assertEquals(View.INVISIBLE, led.getVisibility());

        // A quarter of full scale (-12 dB): the bar rises to about half, the LED stays dark.
        microphone.amplitude = 8192;
        await(() -> meter.getProgress() == 49);
        assertEquals(View.INVISIBLE, led.getVisibility());

        // Full scale: the bar is full and the overload LED lights.
        microphone.amplitude = Short.MAX_VALUE;
        await(() -> meter.getProgress() == meter.getMax());
        assertEquals(View.VISIBLE, led.getVisibility());
    }
}
