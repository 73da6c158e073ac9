/*
 * Robolectric tests that plug a StandInMicrophone into the USB manager, open
 * AdvancedParamsDelegate on the device and check which backend and control values the engine
 * reports. Each test calls open and usually waits in awaitReady for the single device-ready event
 * before asserting. tearDown resets the engine and clears the attached microphones so the next
 * test starts from nothing.
 */
package app.audio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.usb.audio.AudioEventAdapter;
import app.usb.params.AdvancedParamsDelegate;
import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.StandInMicrophone;

/**
 * The DSP engine UsbAudioDevice opens (AdvancedParamsDelegate) on the stand-in microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class})
public class UsbDspTest {

    /** Counts "device ready" events. */
    public static class ReadyListener extends AudioEventAdapter {
        /**
         * Incremented on each ready event; awaitReady expects exactly one.
         */
        public int ready;

        public void onDeviceReady() {
            ready++;
        }

        public void onLockChanged(AudioDeviceController.Switch value) {
        }

        public void onHpfChanged(AudioDeviceController.HpfMode mode) {
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AdvancedParamsDelegate engine = new AdvancedParamsDelegate();
    public final ReadyListener listener = new ReadyListener();

    @After
    public void tearDown() {
        engine.reset();
        StandInMicrophone.attached.clear();
    }

    // Order matters: the microphone is plugged in before the device list is read, and the listener
    // is added before open so that a ready event raised while opening is counted.
    public void open(StandInMicrophone microphone) throws Exception {
        microphone.plugIn(app, true);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Looks the device up by the name the microphone registered under.
        UsbDevice device = usbManager.getDeviceList().get(microphone.device.getDeviceName());
        engine.addListener(listener);
        engine.open(device, usbManager.openDevice(device));
    }

    public void awaitReady() throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about 5 seconds, and idles the main looper every
        // round so callbacks posted to it run. It stops early once ready is non-zero.
        for (int i = 0; i < 500 && listener.ready == 0; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails on a second ready event as well as on none.
        assertEquals(1, listener.ready);
    }

    @Test
    public void anotherVendorGetsTheNullBackendWithEveryControlUnsupported() throws Exception {
        // The test expects a microphone with vendor id 0x1234 to get NullDspDevice.
        StandInMicrophone other = new StandInMicrophone(0x1234, 0x1011, "Other Mic", 1);
        // There is no awaitReady here, so the assertions read the state right after open.
        open(other);

        assertTrue(AudioDeviceController.backend instanceof NullDspDevice);
        for (AudioDeviceController.Parameter parameter : AudioDeviceController.Parameter.values()) {
            assertFalse(parameter.name(), engine.isEnabled(parameter));
        }
        assertEquals(AudioDeviceController.Switch.UNKNOWN, engine.getLimiterMode());
        assertEquals(AudioDeviceController.CompressorMode.UNKNOWN, engine.getCompressor());
        // Nothing was sent to this microphone.
        assertTrue(other.received.isEmpty());
    }

    @Test
    public void textProtocolOffersItsOwnFeaturesBesideTheCommonOnes() throws Exception {
        open(StandInMicrophone.textProtocol());
        awaitReady();

        assertTrue(engine.isEnabled(AudioDeviceController.Parameter.GAIN));
        assertTrue(engine.isEnabled(AudioDeviceController.Parameter.MODE));
        assertFalse(engine.isEnabled(AudioDeviceController.Parameter.STEREO_WIDTH));
        assertEquals(1, engine.getMode());
        assertEquals("Manual", engine.getModeName(engine.getMode()));
        assertEquals(AudioDeviceController.EqPreset.EQ_OFF, engine.getSm7Eq());
        assertEquals(AudioDeviceController.AlcMode.ALC_OFF, engine.getAlc());
        assertEquals(AudioDeviceController.Switch.ON, engine.getMetering());
    }

    @Test
    public void registerProtocolTakesAModeOfTwoDigits() throws Exception {
        StandInMicrophone microphone = StandInMicrophone.registerProtocol();
        // Reading only one character would give 1 instead of 12.
        microphone.values.put("dspMode", "12");
        open(microphone);
        awaitReady();

        assertEquals(12, engine.getMode());
    }

    @Test
    public void aReplyThatNeverComesTimesOutAndTheSessionGoesOn() throws Exception {
        StandInMicrophone microphone = StandInMicrophone.textProtocol();
        // The microphone never answers serialNum, so the serial number stays empty while the later
        // values still arrive and the device still becomes ready.
        microphone.silent.add("serialNum");
        open(microphone);

        awaitReady();
        assertEquals("", engine.getSerialNumber());
        assertEquals("2.1.0.3", engine.getPackageVersion());
        assertEquals(50, engine.getMonitorMix());

        // The cast gives direct access to sendCommand on the active backend.
        CommandProtocol protocol = (CommandProtocol) AudioDeviceController.backend;
        long start = System.nanoTime();
        protocol.sendCommand(protocol.serialNumberRequest());
        long waitedMs = (System.nanoTime() - start) / 1000000L;
        // The unanswered request must wait at least 100 ms and return within a second, so the wait
        // is bounded and does not block.
        assertTrue("waited " + waitedMs + " ms", waitedMs >= 100 && waitedMs < 1000);
    }
}
