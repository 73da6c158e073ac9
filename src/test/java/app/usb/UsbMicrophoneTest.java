/*
 * Plugs USB microphones into the app's audio stack on Robolectric. setUp resets the static
 * AudioDeviceManager and SelectedDeviceTracker, then wires a MediaRecorderController by hand and
 * registers its device callback so added or removed inputs reach the manager. plugIn attaches a
 * microphone and returns the UsbAudioDevice that became active. await polls while work on other
 * threads and the main looper completes. tearDown closes the active device and clears the attached
 * list, since that state is static.
 */
package app.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.audio.dsp.AudioDeviceController;
import app.audio.level.AudioListenerHolder;
import app.audio.level.MediaRecorderController;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;
import app.usb.audio.DefaultAudioDevice;
import app.usb.audio.SelectedDeviceTracker;
import app.usb.audio.UsbAudioDevice;
import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.ShadowStandInUsbManager;
import usbmic.StandInMicrophone;

/**
 * The stand-in microphone plugged into the app: MediaRecorderController hears the audio input
 * come and go, AudioDeviceManager's active device and observers follow, and UsbAudioDevice talks
 * to the DSP over HID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class, ShadowStandInUsbManager.class})
public class UsbMicrophoneTest {

    /** Remembers what a device callback was told. */
    public static class DeviceCallback implements AudioDevice.AudioDeviceCallback {
        public boolean started;
        /**
         * Last gain reported, 0 until onGainChanged runs.
         */
        public float level;
        /**
         * Boxed so that null means onActiveChanged never ran, which differs from false.
         */
        public Boolean active;

        /**
         * Callbacks these tests don't check are left empty.
         */
        @Override public void onNameChanged(String info) { }
        @Override public void onStarted() { started = true; }
        @Override public void onGainChanged(float level) { this.level = level; }
        @Override public void onModeChanged(int mode) { }
        @Override public void onFirmwareChanged(String version) { }
        @Override public void onSampleRateChanged(String rate) { }
        @Override public void onMonitorMixChanged(int index) { }
        @Override public void onActiveChanged(boolean active) { this.active = active; }
        @Override public void onProductChanged(String product) { }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
    public MediaRecorderController recorder;
    public StandInMicrophone mic;

    @Before
    public void setUp() {
        // The manager is a static instance shared by every test, so observers from earlier tests
        // are dropped and its context and active device are reset.
        manager.observers.clear();
        manager.context = app;
        manager.activeDevice = new BuiltinMicrophone(app);
        SelectedDeviceTracker.instance = null;
        SelectedDeviceTracker.getInstance();
        // Built by hand rather than by the main screen, so every field its callback uses is set
        // before registration.
        recorder = new MediaRecorderController();
        recorder.context = app;
        recorder.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        recorder.holder = new AudioListenerHolder(recorder);
        // A null handler delivers callbacks on the main looper, which is why plugIn and await idle
        // that looper.
        recorder.audioManager.registerAudioDeviceCallback(recorder.deviceCallback, null);
    }

    @After
    public void tearDown() {
        // Closes whichever device is active, built-in or USB.
        manager.activeDevice.close();
        // attached is static, so clearing it keeps one test's microphone out of the next.
        StandInMicrophone.attached.clear();
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms so other threads get real time, then advances the paused main
        // looper by 10 ms to run what fell due, for at most 500 rounds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked once more after the loop, so a condition met on the last round passes and one
        // never met fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public UsbAudioDevice plugIn(StandInMicrophone microphone) {
        return plugIn(microphone, true);
    }

    // With permission false, the device stays unconnected until answerPermission sends the reply.
    public UsbAudioDevice plugIn(StandInMicrophone microphone, boolean permission) {
        mic = microphone;
        mic.plugIn(app, permission);
        // MediaRecorderController applies an added input 150 ms later.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Fails unless the added input made a UsbAudioDevice the active device.
        assertTrue(manager.activeDevice instanceof UsbAudioDevice);
        return (UsbAudioDevice) manager.activeDevice;
    }

    @Test
    public void textProductConnectsReadsItsSettingsAndReportsChanges() throws Exception {
        // Like the main screen, a callback registers on each new active device.
        final DeviceCallback callback = new DeviceCallback();
        // Added before plugIn, so the callback is already in place when the device first changes.
        manager.observers.add(new AudioDeviceManager.DeviceObserver() {
            @Override
            public void onDeviceChanged(AudioDevice device) {
                ((DefaultAudioDevice) device).listeners.add(callback);
            }
        });
        final UsbAudioDevice device = plugIn(StandInMicrophone.stereoTextProtocol(), false);
        // Without permission the app asks for it; the user's answer comes as a broadcast.
        assertNull(device.connection);
        assertTrue(mic.answerPermission(app, true));
        // Waits for onStarted on the callback registered when the device became active, then
        // checks the settings it read.
        await(() -> callback.started);
        // Float gains are compared within 0.01.
        assertEquals(21.0f, callback.level, 0.01f);
        assertEquals(50, device.getMonitorMix());
        assertEquals("00A1B2C3D4E5F607", device.getSerialNumber());

        // The tracker records the active device's name as selected.
        assertEquals("Stand-in Mic S", SelectedDeviceTracker.getInstance().selectedName);
        assertEquals(2, device.getChannelCount());
        assertEquals("2.1.0", device.getFirmwareVersion());
        assertEquals("1.0.2", device.getEngine().getDspVersion());
        assertEquals(21.0f, device.getGain(), 0.01f);
        assertEquals(AudioDeviceController.StereoMode.LR_STEREO, device.getEngine().getStereoMode());

        // A set goes to the device, is echoed, and the device's event reaches its callbacks.
        device.getEngine().setLock(AudioDeviceController.Switch.ON);
        // Waits for the device's event rather than the set itself: active stays null until
        // onActiveChanged runs.
        await(() -> Boolean.TRUE.equals(callback.active));
        assertEquals("on", mic.values.get("lock"));
        assertTrue(device.isLocked());
    }

    @Test
    public void aRestartAfterUnregisterStillHearsThePermissionReply() throws Exception {
        // Plugged in without permission, so the request is still open when the device is
        // unregistered.
        final UsbAudioDevice device = plugIn(StandInMicrophone.textProtocol(), false);
        // as the destroyed main screen leaves it, then the about screen asks the device again
        device.unregister();
        device.restart();
        assertTrue(mic.answerPermission(app, true));
        // A connection appearing shows that the restarted device still received the permission
        // broadcast.
        await(() -> device.connection != null);
    }

    @Test
    public void registerProductConnectsAsMonoAndReadsItsRegisters() throws Exception {
        final UsbAudioDevice device = plugIn(StandInMicrophone.registerProtocol());
        final AudioDeviceController engine = device.getEngine();
        // Waits until both the mode and EQ band 5 have been read before checking the other values.
        await(() -> engine.getMode() == 2 && engine.getEqBand(5) == AudioDeviceController.GainStep.PLUS_0DB);

        // This protocol gives one channel, where the stereo text microphone above gives two.
        assertEquals(1, device.getChannelCount());
        assertEquals("1.0.0.1", device.getFirmwareVersion());
        assertEquals("1.0.3.0", engine.getDspVersion());
        assertEquals(AudioDeviceController.Switch.OFF, engine.getLimiterMode());
        assertEquals(AudioDeviceController.CompressorMode.OFF, engine.getCompressor());

        // The await confirms dspMode reached the microphone before the getter is checked.
        engine.setMode(4);
        await(() -> "4".equals(mic.values.get("dspMode")));
        assertEquals(4, engine.getMode());
    }

    @Test
    public void unpluggingFallsBackToTheBuiltInMicrophone() throws Exception {
        final UsbAudioDevice device = plugIn(StandInMicrophone.textProtocol());
        // Waits for the firmware read so the unplug happens on a connected device.
        await(() -> "2.1.0".equals(device.getFirmwareVersion()));

        mic.unplug(app);
        // Runs the removal callback posted to the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.activeDevice instanceof BuiltinMicrophone);
        assertEquals("Built-in microphone", ((DefaultAudioDevice) manager.activeDevice).name);
        assertFalse(manager.activeDevice.isKnownVendorDevice());
        // Unplugging clears the USB device's engine and connection as well as making it inactive.
        assertNull(device.audioEngine);
        assertNull(device.connection);
    }
}
