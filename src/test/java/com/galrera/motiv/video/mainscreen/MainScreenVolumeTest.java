package com.galrera.motiv.video.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import app.usb.UsbMicrophoneTest;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.UsbAudioDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.ShadowStandInUsbManager;
import usbmic.StandInMicrophone;

/**
 * Issue 5: with the stand-in USB microphone plugged in, the volume keys on the main screen show
 * the volume overlay and step the microphone's volume through VolumeController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class, ShadowStandInUsbManager.class})
public class MainScreenVolumeTest {

    private ActivityController<?> controller;

    @After
    public void closeMainScreen() {
        controller.pause().stop().destroy();
        AudioDeviceManager.INSTANCE.activeDevice.close();
        StandInMicrophone.attached.clear();
    }

    @Test
    public void volumeUpShowsTheOverlayAndRaisesTheMicrophoneVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreenHost.install(true);
        // Not the first run: the welcome cards are not shown and the preview starts at once.
        app.getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE).edit()
                .putBoolean("prefsWelcomeScreen", false).commit();
        controller = MainScreenHost.launch();
        MainActivity activity = (MainActivity) controller.get();
        MainScreenHost.provideSurfaces(activity);

        StandInMicrophone mic = StandInMicrophone.textProtocol();
        mic.plugIn(app, true);
        UsbMicrophoneTest.await(() -> AudioDeviceManager.INSTANCE.activeDevice instanceof UsbAudioDevice
                && AudioDeviceManager.INSTANCE.activeDevice.hasVolumeControl()
                && AudioDeviceManager.INSTANCE.activeDevice.getEngine().getVolume() == -3f);
        assertEquals(View.GONE, activity.keyHandler.volumeLayout.getVisibility());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(View.VISIBLE, activity.keyHandler.volumeLayout.getVisibility());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        // One step of 1 dB from the microphone's -3 dB reaches the device, which keeps it.
        UsbMicrophoneTest.await(() -> "-2.0".equals(mic.values.get("volume")));
        assertTrue(mic.received.contains("volume=-2.0"));

        // Held, the key steps on to the top of the range (6 dB): the seek bar and the device get
        // there too.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        UsbMicrophoneTest.await(() -> activity.keyHandler.volumeSeekBar.getProgress() == 100);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        UsbMicrophoneTest.await(() -> "6.0".equals(mic.values.get("volume")));
    }
}
