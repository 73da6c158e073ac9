package com.galrera.motiv.video.micsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.audio.device.AudioFocusHelper;
import app.audio.dsp.AudioDeviceController;
import app.audio.level.AudioListenerHolder;
import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;
import app.usb.audio.UsbAudioDevice;
import com.galrera.motiv.video.R;
import com.galrera.motiv.video.micsetup.view.AccessibilitySeekBar;
import com.galrera.motiv.video.micsetup.view.EqualizerBar;
import com.galrera.motiv.video.micsetup.view.MicSetupUI;
import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.StandInMicrophone;

/**
 * The mic setup screen against the stand-in microphone: a control changed on the screen sends its
 * command, the stand-in answers, and the screen shows the value the device then reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class})
public class MicSetupScreenTest {

    public final Application app = RuntimeEnvironment.getApplication();
    // Null until open runs; tearDown and open both destroy the activity it holds.
    public ActivityController<MicSetupActivity> controller;
    public StandInMicrophone mic;

    @Before
    public void setUp() {
        // The level meter asks for every frame; frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // A 16 ms frame delay against the 20 ms that idle runs gives at least one frame each time
        // idle is called.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // As the main screen sets them up before it opens this screen; analytics off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefsSendAnalytics", false).commit();
        // The built-in microphone is active from the start, so a test that never connects still
        // opens against a device, and tearDown always has one to close.
        AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
        manager.context = app;
        manager.activeDevice = new BuiltinMicrophone(app);
        // The recorder's context, audio manager, listener holder and focus helper are set by hand,
        // since no activity ran to set them; connect and the tap code rely on them.
        MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
        recorder.context = app;
        recorder.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The holder is built around this same recorder.
        recorder.holder = new AudioListenerHolder(recorder);
        recorder.audioFocus = new AudioFocusHelper(app);
    }

    @After
    public void tearDown() {
        // Needed because a test may fail before it calls open.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Closes whichever device connect or setUp left active.
        AudioDeviceManager.INSTANCE.activeDevice.close();
        StandInMicrophone.attached.clear();
        ShadowAudioRecord.clearSource();
    }

    // region helpers

    /**
     * Plugs the stand-in in and lets the recorder switch to the USB input, as the app does when
     * the system reports a USB audio device; waits until the device has read its settings.
     */
    public UsbAudioDevice connect(final StandInMicrophone microphone) {
        MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
        if (mic != null) {
            // The one plugged in before goes; the app falls back to the built-in microphone.
            mic.unplug(app);
            recorder.deviceType = 15;
            MediaRecorderController.applyDevice(recorder);
        }
        mic = microphone;
        mic.plugIn(app, true);
        recorder.deviceType = 11;
        MediaRecorderController.applyDevice(recorder);
        final UsbAudioDevice device = (UsbAudioDevice) AudioDeviceManager.INSTANCE.activeDevice;
        // The device has read its settings once it stops sending commands.
        int quiet = 0;
        int sent = -1;
        // At most 200 polls of 100 ms, about 20 s, ending once three polls in a row see the
        // firmware read and no new command.
        for (int i = 0; i < 200 && quiet < 3; i++) {
            sleep(100);
            idle();
            boolean read = device.getEngine() != null && !device.getEngine().getFirmwareVersion().isEmpty();
            // Example: received sizes 5, 8, 8, 8, 8 give quiet 0, 0, 1, 2, 3 and the loop ends;
            // sent starts at -1, so the first poll never counts as quiet.
            quiet = read && mic.received.size() == sent ? quiet + 1 : 0;
            sent = mic.received.size();
        }
        // Fails here rather than later if the loop ran out of polls before the device read its
        // settings.
        assertFalse(device.getEngine().getFirmwareVersion().isEmpty());
        return device;
    }

    public MicSetupUI open() {
        // Destroying the earlier activity leaves one screen listening to the device, so each
        // reopen shows state loaded afresh.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MicSetupActivity.class).setup();
        // Layout, then the values the screen posts (some twice over).
        for (int i = 0; i < 4; i++) {
            idle();
        }
        // Callers read the screen's views and fields through this root.
        return controller.get().findViewById(R.id.micsetup_view);
    }

    /**
     * Runs the main looper for one frame's time.
     */
    public static void idle() {
        // Runs 20 ms of main looper time, longer than the 16 ms frame delay set in setUp.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper until the condition holds; the device answers on its reader thread.
     */
    public void await(Callable<Boolean> condition) {
        try {
            // Up to 300 rounds of 20 ms of looper time and 10 ms of wall time, the latter giving
            // the device's reader thread time to answer.
            for (int i = 0; i < 300; i++) {
                idle();
                // The condition is checked after each idle, so posted work has run before each
                // check.
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time; the device received " + mic.received);
    }

    public static void sleep(long millis) {
        try {
            // Sleeps on the wall clock; the looper clock does not move.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void awaitValue(final String key, final String value) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(mic.values.get(key));
            }
        });
    }

    public static AudioDeviceController engine() {
        // Reads the active device on each call, so after connect switches devices it returns the
        // new device's engine.
        return AudioDeviceManager.INSTANCE.activeDevice.getEngine();
    }

    /**
     * Waits until the device has answered: the backend holds the value the stand-in replied.
     */
    public void awaitEngine(final Callable<Object> getter, final Object expected) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // expected is the receiver of equals, so it must not be null; a getter returning
                // null just keeps the wait going.
                return expected.equals(getter.call());
            }
        });
    }

    public static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // Sends only an ACTION_UP at (1, 1), with no DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * A finger put down and lifted at x on an interval seek bar.
     */
    public static void touchAt(View view, float x) {
        long now = android.os.SystemClock.uptimeMillis();
        // Touches at the vertical middle of the view; the up event follows 10 ms after the down.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger put down at x on an interval seek bar, dragged to toX and lifted there.
     */
    public static void drag(View view, float x, float toX) {
        long now = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down at x, a move to toX 10 ms later, and the up at toX 10 ms after that.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * A switch flipped by the user's finger.
     */
    public static void flip(CompoundButton button) {
        // Pressed is set around the click, so a listener that tells a finger from a programmatic
        // change by isPressed sees a user change.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    public static String text(MicSetupUI ui, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    // endregion

    @Test
    public void opensWithTheDeviceValues() {
        connect(StandInMicrophone.textProtocol());
        MicSetupUI ui = open();

        assertEquals(View.VISIBLE, ui.scrollView.getVisibility());
        assertEquals("Stand-in Mic T", text(ui, R.id.txt_mic));
        assertEquals("21.0 dB", text(ui, R.id.txt_db_data));
        assertEquals(View.VISIBLE, ui.gainSeekBar.getVisibility());
        // On the 0..36 dB bar, 21 dB is 21 / 36 × 100 = 58.3, shown as 58.
        assertEquals(58, ui.gainSeekBar.getProgress());
    }

    @Test
    public void theOpenScreenShowsTheModeTheDeviceReportsBack() {
        connect(StandInMicrophone.stereoTextProtocol());
        final MicSetupUI ui = open();
        assertTrue(ui.vocalButton.isChecked());
        tap(ui.bandButton);
        // The button checks itself only when the device reports the new mode.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ui.bandButton.isChecked();
            }
        });
        assertEquals("4", mic.values.get("dspMode"));
        assertEquals(app.getString(R.string.txt_preset_detail_mode_band), ui.titleText.getText().toString());
    }

    @Test
    public void theOpenScreenFollowsAGainTurnedOnTheMicrophone() {
        connect(StandInMicrophone.textProtocol());
        final MicSetupUI ui = open();
        assertEquals("21.0 dB", text(ui, R.id.txt_db_data));
        // The change is made on the device itself; the screen must follow without being reopened.
        mic.changeOnDevice("inputGain=30.0");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "30.0 dB".equals(text(ui, R.id.txt_db_data));
            }
        });
        // 30 dB on the 0..36 dB bar: 30 / 36 × 100 = 83.3, shown as 83.
        assertEquals(83, ui.gainSeekBar.getProgress());
    }

    @Test
    public void pluggingInWhileTheScreenIsOpenShowsTheMicrophone() {
        final MicSetupUI ui = open();
        assertEquals(View.GONE, ui.scrollView.getVisibility());
        connect(StandInMicrophone.textProtocol());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ui.scrollView.getVisibility() == View.VISIBLE && "21.0 dB".equals(text(ui, R.id.txt_db_data));
            }
        });
        // With a supported device now active, the dialog that tells of an unsupported one must not
        // be showing.
        assertFalse(ui.deleteDialog.isShowing());
        assertEquals("Stand-in Mic T", text(ui, R.id.txt_mic));
        assertEquals(58, ui.gainSeekBar.getProgress());
    }

    @Test
    public void unsupportedDeviceShowsTheMessage() {
        // Only the built-in microphone from setUp is active.
        MicSetupUI ui = open();

        assertEquals(View.GONE, ui.scrollView.getVisibility());
        // The screen keeps this dialog in its deleteDialog field.
        AlertDialog dialog = (AlertDialog) ui.deleteDialog;
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.txt_unsupported_device),
                ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void gainAndBoost() {
        connect(StandInMicrophone.textProtocol());
        MicSetupUI ui = open();
        // Half way along 0..36 dB.
        ui.gainSeekBar.setProgress(50);
        // setProgress is not a touch, so the stop-tracking callback is invoked directly, as a
        // finger lifted from the bar would trigger it.
        ui.gainSeekBar.onStopTrackingTouch(ui.gainSeekBar);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getGain();
            }
        }, 18.0f);
        // Read from a screen opened afresh, so the text comes from the engine's stored gain.
        assertEquals("18.0 dB", text(open(), R.id.txt_db_data));

        connect(new StandInMicrophone(StandInMicrophone.VENDOR_ID, 0x1003, "Stand-in Mic B", 1));
        ui = open();
        assertEquals(View.VISIBLE, ui.micGainBoostLayout.getVisibility());
        assertFalse(ui.micGainSwitch.isChecked());
        // A click on the whole row, not on the switch, turns the boost on.
        ui.micGainBoostLayout.performClick();
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getBoost();
            }
        }, AudioDeviceController.BoostLevel.BOOST_20DB);
        // Reopened so the switch and icon show the boost as read back from the engine.
        ui = open();
        assertTrue(ui.micGainSwitch.isChecked());
        assertEquals(View.VISIBLE, ui.boostIcon.getVisibility());
    }

    @Test
    public void modeButtonsAndPositionToneTabs() {
        connect(new StandInMicrophone(StandInMicrophone.VENDOR_ID, StandInMicrophone.TEXT_STEREO_PRODUCT, "Stand-in Mic S", 2));
        MicSetupUI ui = open();
        assertTrue(ui.vocalButton.isChecked());
        tap(ui.bandButton);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getMode();
            }
        }, 4);
        ui = open();
        assertTrue(ui.bandButton.isChecked());
        assertEquals(app.getString(R.string.txt_preset_detail_mode_band), ui.titleText.getText().toString());

        connect(StandInMicrophone.textProtocol());
        ui = open();
        // Mode 1 is the manual tab; the auto tab starts at mode 2 (near, natural).
        assertEquals(View.VISIBLE, ui.modeTabContainer.getVisibility());
        // Tab 1 selected matches mode 1, the manual tab.
        assertEquals(1, ui.settingModeTabs.getSelectedTabPosition());
        // Selecting tab 0, the auto tab, sends mode 2.
        ui.settingModeTabs.getTabAt(0).select();
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getMode();
            }
        }, 2);
        ui = open();
        ui.positionGroup.check(R.id.mic_pos_far);
        // Far and natural is mode 5.
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getMode();
            }
        }, 5);
        ui = open();
        // Mode 5 is in the auto range, so the screen reopens on tab 0 with far and natural
        // checked.
        assertEquals(0, ui.settingModeTabs.getSelectedTabPosition());
        assertTrue(((CompoundButton) ui.findViewById(R.id.mic_pos_far)).isChecked());
        assertTrue(((CompoundButton) ui.findViewById(R.id.tone_natural)).isChecked());
    }

    @Test
    public void equalizerBandsAfterTheDelayAndReset() {
        connect(new StandInMicrophone(StandInMicrophone.VENDOR_ID, StandInMicrophone.TEXT_STEREO_PRODUCT, "Stand-in Mic S", 2));
        MicSetupUI ui = open();
        // The equalizer icon stays hidden while every band is flat.
        assertEquals(View.GONE, ui.equalizerIcon.getVisibility());
        ui.equalizerHeaderLayout.performClick();
        idle();
        assertTrue(ui.equalizerPanel.isShowing());
        // Array index 1 is the engine's band 2, as getEqBand(2) below shows.
        EqualizerBar band2 = ui.equalizerPanel.bands[1];
        long now = android.os.SystemClock.uptimeMillis();
        // Touching 20 % down from the top of the band sets +4 dB, the step awaited below.
        float top = band2.getHeight() * 0.2f;
        band2.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, top, 0));
        band2.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5, top, 0));
        band2.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, top, 0));
        // Sent only after the 200 ms the screen waits.
        ShadowLooper.idleMainLooper(199, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(AudioDeviceController.GainStep.PLUS_0DB, engine().getEqBand(2));
        // One more millisecond reaches the 200 ms, and the screen sends the band.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getEqBand(2);
            }
        }, AudioDeviceController.GainStep.PLUS_4DB);
        ui = open();
        assertEquals(View.VISIBLE, ui.equalizerIcon.getVisibility());
        // The reopened screen reads the band back as 4.0 dB.
        assertEquals(4.0f, ui.bandGains[1], 0.0f);

        ui.equalizerHeaderLayout.performClick();
        idle();
        // Reset flattens the bands, sent after the same 200 ms wait.
        ui.equalizerPanel.dialog.findViewById(R.id.btn_dialog_reset).performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getEqBand(2);
            }
        }, AudioDeviceController.GainStep.PLUS_0DB);
        ui = open();
        // All bands flat again, so the icon is hidden once more.
        assertEquals(View.GONE, ui.equalizerIcon.getVisibility());
    }

    @Test
    public void filterHighPassAndCompressor() {
        connect(StandInMicrophone.textProtocol());
        MicSetupUI ui = open();
        // This filter choice sets the engine's EQ_HP preset.
        ui.sm7bFilterGroup.check(R.id.sm7b_75_minus_6db);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getSm7Eq();
            }
        }, AudioDeviceController.EqPreset.EQ_HP);
        // positions holds the x of each interval on the bar; touching the third sets HEAVY.
        touchAt(ui.compressorSeekBar, ui.compressorSeekBar.positions.get(2));
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getCompressor();
            }
        }, AudioDeviceController.CompressorMode.HEAVY);
        ui = open();
        assertTrue(((CompoundButton) ui.findViewById(R.id.sm7b_75_minus_6db)).isChecked());
        // Index 1 of the filter strings is the text for the filter chosen above.
        assertEquals(app.getResources().getStringArray(R.array.array_sm7b_eq_str)[1], ui.sm7bEqValueText.getText().toString());
        assertEquals(2, ui.compressorSeekBar.progress);
        // Let go well left of the bar: the first interval.
        drag(ui.compressorSeekBar, ui.compressorSeekBar.positions.get(2), -ui.compressorSeekBar.getWidth());
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getCompressor();
            }
        }, AudioDeviceController.CompressorMode.OFF);

        connect(new StandInMicrophone(StandInMicrophone.VENDOR_ID, StandInMicrophone.TEXT_STEREO_PRODUCT, "Stand-in Mic S", 2));
        ui = open();
        assertEquals(View.VISIBLE, ui.hpfLayout.getVisibility());
        assertEquals(View.GONE, ui.hpfIcon.getVisibility());
        touchAt(ui.hpfSeekBar, ui.hpfSeekBar.positions.get(1));
        // The device reports the new filter and the screen follows at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                // ui is reassigned in this method, so the anonymous class cannot capture it; ui2
                // fetches the same view from the current activity.
                return "1".equals(ui2().invisibleHpfValue.getText().toString());
            }
        });
        // The icon shows once a filter is set.
        assertEquals(View.VISIBLE, ui.hpfIcon.getVisibility());
    }

    @Test
    public void accessibilitySliderTurnsAtItsLastStep() {
        // Built alone, without the screen, to test its accessibility actions.
        AccessibilitySeekBar bar = new AccessibilitySeekBar(app, null);
        String[] texts = app.getResources().getStringArray(R.array.array_four_levels_compressor_str);
        bar.setIntervalText(texts);
        bar.setIntervals(texts.length);
        // Three steps do not fill the screen's short side, so the last step ends short of it.
        assertTrue(bar.slider.maxProgress % (texts.length - 1) != 0);
        for (int i = 0; i < texts.length - 1; i++) {
            // texts.length - 1 clicks move the slider forward one step each time.
            bar.slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        }
        bar.slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        // A forward scroll does not pass the last step: progress stays at 3 × stepSize, below
        // maxProgress.
        assertEquals(3 * bar.slider.stepSize, bar.slider.progress);
        bar.slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        // A click at the last step turns back, leaving 2 × stepSize.
        assertEquals(2 * bar.slider.stepSize, bar.slider.progress);
    }

    public MicSetupUI ui2() {
        // Reads through the controller, so it always returns the activity open at the time of the
        // call.
        return controller.get().findViewById(R.id.micsetup_view);
    }

    @Test
    public void limiterMonitorMixAndLock() {
        connect(StandInMicrophone.textProtocol());
        MicSetupUI ui = open();
        assertFalse(ui.limiterSwitch.isChecked());
        // A click on the row turns the limiter on.
        ui.limiterLayout.performClick();
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getLimiterMode();
            }
        }, AudioDeviceController.Switch.ON);

        // The icon opens the monitor container.
        ui.monitorMixIcon.performClick();
        assertEquals(View.VISIBLE, ui.monitorContainer.getVisibility());
        // The bar runs the other way round: 70 % along sends a monitor mix of 30.
        ui.monitorMixSeekBar.setProgress(71);
        // 71 reversed is 100 − 71 = 29, which the delta of 1 below accepts as 30.
        ui.monitorMixSeekBar.onStopTrackingTouch(ui.monitorMixSeekBar);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the engine holds a mix other than 50, so the change has arrived.
                return engine().getMonitorMix() != 50;
            }
        });
        final int mix = engine().getMonitorMix();
        assertEquals(30, mix, 1);

        ui.lockIcon.performClick();
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getLockMode();
            }
        }, AudioDeviceController.Switch.ON);

        ui = open();
        assertTrue(ui.limiterSwitch.isChecked());
        // Shown the other way round, as the device reports it.
        assertEquals(String.valueOf(100 - mix), ui.invisibleMonitorMixValue.getText().toString());
        // With the lock on, the overlay button appears over the properties.
        assertEquals(View.VISIBLE, ui.propertiesOverlayButton.getVisibility());
    }

    @Test
    public void stereoWidthAndSwap() {
        connect(new StandInMicrophone(StandInMicrophone.VENDOR_ID, StandInMicrophone.TEXT_STEREO_PRODUCT, "Stand-in Mic S", 2));
        MicSetupUI ui = open();
        assertEquals(View.VISIBLE, ui.stereoMicLayout.getVisibility());
        assertEquals(0, ui.stereoPager.getCurrentItem());
        assertEquals(app.getString(R.string.txt_mv88_stereo_mode), ui.stereoHeaderText.getText().toString());
        // Calls the width view's listener directly, as choosing 90 degrees on it would.
        ui.stereoWidthView.listener.onAngleSelected(true, 90);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getStereoWidthMode();
            }
        }, AudioDeviceController.StereoWidth.WIDTH_90_DEG);
        // A click on the row turns the swap on.
        ui.stereoSwapLayout.performClick();
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getStereoSwapMode();
            }
        }, AudioDeviceController.Switch.ON);
        ui = open();
        // The width comes back as 90 on the reopened screen.
        assertEquals("90", ui.invisibleStereoWidthValue.getText().toString());
        assertTrue(ui.stereoSwapSwitch.isChecked());
    }

    @Test
    public void polarPatternSwipedToMono() {
        connect(StandInMicrophone.stereoTextProtocol());
        MicSetupUI ui = open();
        // A finger swipe: dragging, settling, the new page, then idle.
        ui.onPageScrollStateChanged(1);
        ui.onPageScrollStateChanged(2);
        ui.stereoPager.setCurrentItem(1, false);
        ui.onPageScrollStateChanged(0);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getStereoMode();
            }
        }, AudioDeviceController.StereoMode.MONO);
        ui = open();
        assertEquals(1, ui.stereoPager.getCurrentItem());
        // Page 1 of the pager is the mono cardioid pattern.
        assertEquals(app.getString(R.string.txt_pattern_mono_cardioid), ui.stereoHeaderText.getText().toString());
    }

    @Test
    public void ledDimmingAndMeterLeds() {
        connect(StandInMicrophone.textProtocol());
        MicSetupUI ui = open();
        assertEquals(View.VISIBLE, ui.ledBehaviourContainer.getVisibility());
        assertFalse(ui.dimmingSwitch.isChecked());
        assertTrue(ui.audioMeterSwitch.isChecked());
        // Both switches flipped as by a finger: dimming on, the meter LEDs off.
        flip(ui.dimmingSwitch);
        flip(ui.audioMeterSwitch);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getDimming();
            }
        }, AudioDeviceController.Switch.ON);
        awaitEngine(new Callable<Object>() {
            public Object call() {
                return engine().getMetering();
            }
        }, AudioDeviceController.Switch.OFF);
        ui = open();
        assertTrue(ui.dimmingSwitch.isChecked());
        assertFalse(ui.audioMeterSwitch.isChecked());
    }

    @Test
    public void levelMeterFollowsTheInput() {
        connect(StandInMicrophone.textProtocol());
        // The input at half scale, about -6 dB.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // 16384 is half of full scale, 32767: 20 × log10(0.5) is about -6 dB.
                java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 16384);
                try {
                    // The 5 ms pause paces the recording thread's reads.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        MicSetupUI ui = open();
        // Twenty rounds of 10 ms on the wall clock and 20 ms of looper time let the meter take in
        // several reads.
        for (int i = 0; i < 20; i++) {
            sleep(10);
            idle();
        }
        int max = ui.levelMeter.meterBar.getMax();
        assertTrue(max > 0);
        // A half-scale input puts the meter past half its range.
        assertTrue(ui.levelMeter.meterBar.getProgress() > max / 2);
    }

    @Test
    public void invalidPresetNameIsRefused() {
        connect(StandInMicrophone.textProtocol());
        MicSetupUI ui = open();
        ui.addPresetButton.performClick();
        idle();
        AlertDialog save = ui.saveDialog;
        assertTrue(save.isShowing());
        ((TextView) save.findViewById(R.id.editTextName)).setText("/bad");
        save.findViewById(R.id.buttonPositive).performClick();
        idle();
        // The screen shows its dialog for a name with a slash.
        assertTrue(ui.invalidNameDialog.isShowing());
        assertEquals(app.getString(R.string.txt_filename_slash_character_message),
                ((TextView) ui.invalidNameDialog.findViewById(R.id.textMessage)).getText().toString());
        // No preset file was written under the app's Presets directory.
        assertEquals(0, new java.io.File(app.getApplicationInfo().dataDir, "Presets").list().length);
    }
}
