/*
 * Wires the audio stack, plugs in a register-protocol microphone and waits for its firmware. It
 * then hosts AboutFragment in a plain AppCompatActivity and compares the accessory rows with the
 * device's fields. subtitle finds a row by its title string. tearDown closes the active device and
 * clears the attached list, because AudioDeviceManager.INSTANCE and that list are static and
 * shared with other tests.
 */
package com.galrera.motiv.video.about.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.about.fragment.AboutFragment;
import app.audio.level.AudioListenerHolder;
import app.audio.level.MediaRecorderController;
import app.ui.model.AboutRowData;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;
import app.usb.audio.UsbAudioDevice;

import com.galrera.motiv.video.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.ShadowStandInUsbManager;
import usbmic.StandInMicrophone;

/** The about screen's device rows for the plugged-in stand-in microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class, ShadowStandInUsbManager.class})
public class AboutDeviceRowsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AudioDeviceManager.INSTANCE.activeDevice.close();
        StandInMicrophone.attached.clear();
    }

    private static String subtitle(List<AboutRowData> rows, String title) {
        // Returns the first row whose title matches, so a later row with the same title is never
        // reached.
        for (AboutRowData row : rows) {
            if (row.title.equals(title)) {
                return row.subtitle;
            }
        }
        // Fails with the missing title instead of returning null for assertEquals to compare.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void showsTheConnectedMicrophonesDetails() throws Exception {
        AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
        // The manager is static, so its context and active device are set before the microphone is
        // plugged in.
        manager.context = app;
        manager.activeDevice = new BuiltinMicrophone(app);
        MediaRecorderController recorder = new MediaRecorderController();
        recorder.context = app;
        recorder.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        recorder.holder = new AudioListenerHolder(recorder);
        // With a null handler, device changes arrive on the main looper, which is idled below.
        recorder.audioManager.registerAudioDeviceCallback(recorder.deviceCallback, null);
        StandInMicrophone.registerProtocol().plugIn(app, true);
        // Idles past the controller's delay for an added input, so a USB device is active by the
        // next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // This cast fails if plugging in did not make a UsbAudioDevice active.
        UsbAudioDevice device = (UsbAudioDevice) manager.activeDevice;
        // Polls up to 500 times, 10 ms each, until the firmware version is read. Unlike an
        // assertion it never fails itself, so a timeout shows up later as a row mismatch.
        for (int i = 0; i < 500 && device.getFirmwareVersion() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        // commitNow adds the fragment synchronously, and the idle after it runs work posted to the
        // main looper.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AboutFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        List<AboutRowData> rows = ((AboutView) activity.findViewById(R.id.about_screen_view)).adapter.rows;
        // The accessory header is expected at index 2, upper-cased.
        assertTrue(rows.get(2).isHeader);
        assertEquals(activity.getString(R.string.txt_about_asseccory_header).toUpperCase(), rows.get(2).title);
        assertEquals(device.manufacturer, subtitle(rows, activity.getString(R.string.txt_about_asseccory_manufacturer)));
        assertEquals(device.name, subtitle(rows, activity.getString(R.string.txt_about_asseccory_model_number)));
        assertEquals(device.getSerialNumber(), subtitle(rows, activity.getString(R.string.txt_about_asseccory_serial_number)));
        // the register mic's DSP version, not its firmware version
        assertEquals(device.getEngine().getDspVersion(), subtitle(rows, activity.getString(R.string.txt_about_dsp_version)));
        // Checks that the two versions differ, so the previous assertion cannot pass if the
        // firmware version is shown.
        assertNotEquals(device.getFirmwareVersion(), subtitle(rows, activity.getString(R.string.txt_about_dsp_version)));
        // Destroyed here because tearDown only resets the audio state.
        controller.pause().stop().destroy();
    }
}
