/*
 * Plugs in a microphone from StandInMicrophone.textProtocol(), with the connection and request
 * shadows from @Config, makes a UsbAudioDevice the active device and waits until it reports volume
 * control at -3. It then opens VideoPlayerActivity and checks that a volume-up press is consumed,
 * shows the volume layout and moves the microphone's volume value to -2.0. tearDown closes the
 * active device and empties the attached list, so a later test starts with nothing plugged in.
 */
package com.galrera.motiv.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.usb.audio.AudioDeviceManager;
import app.usb.audio.UsbAudioDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;

import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.StandInMicrophone;

/**
 * The player with the stand-in USB microphone plugged in: its volume keys go to VolumeController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class})
public class VideoPlayerVolumeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The device is closed before the attached list is cleared, while its microphone entry
        // still exists.
        AudioDeviceManager.INSTANCE.activeDevice.close();
        StandInMicrophone.attached.clear();
    }

    @Test
    public void volumeKeysGoToTheVolumeController() throws Exception {
        StandInMicrophone microphone = StandInMicrophone.textProtocol();
        microphone.plugIn(app, true);
        UsbAudioDevice device = new UsbAudioDevice(app);
        AudioDeviceManager.INSTANCE.observers.clear();
        AudioDeviceManager.INSTANCE.activeDevice = device;
        // Polls up to 500 rounds, advancing both real time and main-looper time by 10 ms each, so
        // work running in either place can progress; it stops once volume control is present and
        // the engine volume reads -3.
        for (int i = 0; i < 500 && !(device.hasVolumeControl() && device.getEngine().getVolume() == -3f); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(device.hasVolumeControl());

        Intent intent = new Intent(app, VideoPlayerActivity.class);
        // This path is never written; only the activity's key handling is under test here, not
        // playback.
        intent.putExtra("filePath", app.getFilesDir() + "/clip.mp4");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.keyHandler.volumeLayout.getVisibility());

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // onKeyDown returning true means the key is consumed, so the system's own volume handling
        // does not run.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        assertEquals(View.VISIBLE, activity.keyHandler.volumeLayout.getVisibility());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // One step of 1 dB from the microphone's -3 dB reaches the device.
        for (int i = 0; i < 500 && !"-2.0".equals(microphone.values.get("volume")); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals("-2.0", microphone.values.get("volume"));
    }
}
