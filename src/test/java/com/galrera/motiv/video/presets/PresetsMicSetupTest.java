/*
 * Drives MicSetupActivity and the preset screens against a microphone from StandInMicrophone whose
 * USB connection is shadowed. setUp pauses the Choreographer, turns analytics off and fills in the
 * AudioDeviceManager and MediaRecorderController singletons. connect() then plugs in the
 * microphone and waits until it goes quiet, and open() launches the mic setup screen. Tests set
 * gain through the seek bar, save presets through dialogs, read the saved JSON back with Gson,
 * carry intents between screens through activity shadows, and wait on the microphone's values and
 * registers with await().
 */
package com.galrera.motiv.video.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.level.AudioListenerHolder;
import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.audio.device.AudioFocusHelper;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.BuiltinMicrophone;
import app.usb.audio.UsbAudioDevice;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.micsetup.MicSetupActivity;
import com.galrera.motiv.video.micsetup.view.MicSetupUI;
import com.galrera.motiv.video.presets.common.PresetData;
import com.galrera.motiv.video.presets.list.PresetsListActivity;
import com.galrera.motiv.video.presets.presetsdetail.PresetDetailActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import usbmic.ShadowStandInConnection;
import usbmic.ShadowStandInRequest;
import usbmic.StandInMicrophone;

/**
 * Presets from the mic setup screen with the stand-in microphone: saving the device's settings,
 * and choosing a preset in the list to apply it to the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInConnection.class, ShadowStandInRequest.class})
public class PresetsMicSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MicSetupActivity> controller;
    private StandInMicrophone mic;
    private File dir;

    @Before
    public void setUp() {
        // The level meter asks for every frame; frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // With 16 ms frames, each 20 ms idle() lets one frame through, so the level meter cannot
        // keep the looper busy.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // As the main screen sets them up before it opens the mic setup screen; analytics off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefsSendAnalytics", false).commit();
        AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
        manager.context = app;
        manager.activeDevice = new BuiltinMicrophone(app);
        // The cast expects the level provider's source to be a MediaRecorderController; connect()
        // reaches the same object to switch devices.
        MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
        recorder.context = app;
        recorder.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        recorder.holder = new AudioListenerHolder(recorder);
        recorder.audioFocus = new AudioFocusHelper(app);
        // Presets are files named after the preset in a Presets folder under the app's data
        // directory; saved() reads them from here.
        dir = new File(app.getApplicationInfo().dataDir, "Presets");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The lifecycle is finished only when a test opened the screen. Closing the device,
            // clearing attachments and resetting ShadowAudioRecord's source then leaves no
            // microphone or audio input for the next test.
            controller.pause().stop().destroy();
        }
        AudioDeviceManager.INSTANCE.activeDevice.close();
        StandInMicrophone.attached.clear();
        ShadowAudioRecord.clearSource();
    }

    /** Plugs the stand-in in as the app does when the system reports it, until it has its settings. */
    private UsbAudioDevice connect() {
        mic = StandInMicrophone.textProtocol();
        mic.plugIn(app, true);
        MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
        // Setting deviceType and calling applyDevice makes the recorder switch the active device;
        // the cast below expects the result to be a UsbAudioDevice.
        recorder.deviceType = 11;
        MediaRecorderController.applyDevice(recorder);
        UsbAudioDevice device = (UsbAudioDevice) AudioDeviceManager.INSTANCE.activeDevice;
        // The device has read its settings once it stops sending commands.
        int quiet = 0;
        int sent = -1;
        // Polls every 100 ms for at most 100 rounds. quiet counts rounds in which the number of
        // received commands stayed the same, and three in a row end the wait. sent starts at -1,
        // so the first round never counts as quiet, even with nothing received.
        for (int i = 0; i < 100 && quiet < 3; i++) {
            sleep(100);
            idle();
            quiet = mic.received.size() == sent ? quiet + 1 : 0;
            sent = mic.received.size();
        }
        // An empty firmware version means the settings were never read, so the test fails here
        // instead of in a later, less clear assertion.
        assertFalse(device.getEngine().getFirmwareVersion().isEmpty());
        return device;
    }

    private MicSetupUI open() {
        // Two idles after setup let work posted during creation, and work that work posts, run
        // before the view is looked up.
        controller = Robolectric.buildActivity(MicSetupActivity.class).setup();
        idle();
        idle();
        return controller.get().findViewById(R.id.micsetup_view);
    }

    /** Runs the main looper for one frame's time. */
    private static void idle() {
        // 20 ms covers one 16 ms Choreographer frame set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Checks the condition up to 300 times, idling 20 ms of looper time each round and sleeping 10
    // ms of real time between rounds. An exception from the condition or the sleep becomes an
    // AssertionError, and running out of rounds fails the test.
    private static void await(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 300; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    // Setting progress and then calling onStopTrackingTouch acts as a finished drag. The helper
    // waits until the microphone reports the given inputGain string; in these tests progress 50
    // yields "18.0" and 58 yields "21.0".
    private void setGain(MicSetupUI ui, int progress, final String reported) {
        ui.gainSeekBar.setProgress(progress);
        ui.gainSeekBar.onStopTrackingTouch(ui.gainSeekBar);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reported.equals(mic.values.get("inputGain"));
            }
        });
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        return ((TextView) latestDialog().findViewById(R.id.textTitle)).getText().toString();
    }

    private static void confirm() {
        latestDialog().findViewById(R.id.buttonPositive).performClick();
        idle();
    }

    // Reads the whole file as UTF-8 and parses it into PresetData, so assertions check what
    // reached disk, not what the screen shows.
    private PresetData saved(String name) throws IOException {
        String json = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, PresetData.class);
    }

    // Opens the new-preset dialog, replaces the suggested name and confirms it.
    private void saveAs(MicSetupUI ui, String name) {
        ui.findViewById(R.id.preset_add_new).performClick();
        idle();
        ((EditText) latestDialog().findViewById(R.id.editTextName)).setText(name);
        confirm();
    }

    @Test
    public void saveWritesTheDeviceSettingsAndAsksBeforeOverwriting() throws IOException {
        UsbAudioDevice device = connect();
        MicSetupUI ui = open();
        setGain(ui, 50, "18.0");

        ui.findViewById(R.id.preset_add_new).performClick();
        idle();
        // In a folder without presets, the suggested name is the txt_new_preset_filename string
        // followed by " 1".
        assertEquals(app.getString(R.string.txt_new_preset_filename) + " 1",
                ((EditText) latestDialog().findViewById(R.id.editTextName)).getText().toString());
        ((EditText) latestDialog().findViewById(R.id.editTextName)).setText("Studio");
        confirm();
        PresetData preset = saved("Studio");
        // The file must carry the device's name, its engine's firmware and DSP versions, and the
        // gain set above.
        assertEquals(device.name, preset.getMicName());
        assertEquals(device.getEngine().getFirmwareVersion(), preset.getFwVersion());
        assertEquals(device.getEngine().getDspVersion(), preset.getDspVersion());
        assertEquals(18.0f, preset.getGain(), 0.01f);

        setGain(ui, 58, "21.0");
        // Saving under an existing name first asks, titled with the first entry of
        // array_file_already_exists. The file keeps 18.0 until the dialog is confirmed, and then
        // holds 21.0.
        saveAs(ui, "Studio");
        assertEquals(app.getResources().getStringArray(R.array.array_file_already_exists)[0], dialogTitle());
        assertEquals(18.0f, saved("Studio").getGain(), 0.01f);
        confirm();
        assertEquals(21.0f, saved("Studio").getGain(), 0.01f);
    }

    @Test
    public void micSetupOpensTheListWithTheConnectedMicAndGetsThePresetPathBack() {
        UsbAudioDevice device = connect();
        MicSetupUI ui = open();
        saveAs(ui, "Studio");

        ui.findViewById(R.id.custom_preset_layout).performClick();
        // Robolectric only records the started activity, so the test builds PresetsListActivity
        // itself from the recorded intent, which must carry the connected mic's name.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(device.name, intent.getStringExtra("micName"));
        PresetsListActivity list = Robolectric.buildActivity(PresetsListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview_preset);
        // The RecyclerView creates rows only after measure and layout, so it gets a fixed 480 by
        // 1600 size. Row 0 is then the mic header and row 1 the Studio preset.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        assertEquals(device.name, ((TextView) rows.getChildAt(0).findViewById(R.id.textview_mic_name)).getText().toString());
        assertEquals("Studio", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_filename)).getText().toString());
        rows.getChildAt(1).performClick();

        // The versions the mic setup screen hands on match the saved ones, so Apply asks to apply.
        Intent detailsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The details screen receives the versions handed on from mic setup, which match the ones
        // saved in Studio.
        PresetDetailActivity details = Robolectric.buildActivity(PresetDetailActivity.class, detailsIntent).setup().get();
        details.findViewById(R.id.textview_preset_apply).performClick();
        assertEquals(app.getString(R.string.txt_apply_preset), dialogTitle());
        confirm();
        // The details result is passed back into the list by hand; the list then finishes,
        // returning the preset file's path as presetPath.
        shadowOf(list).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(list.isFinishing());
        assertEquals(new File(dir, "Studio").getPath(), shadowOf(list).getResultIntent().getStringExtra("presetPath"));

        // Back on the mic setup screen the preset's settings go to the device, changed meanwhile.
        setGain(ui, 50, "18.0");
        // Gain is moved back to 18.0 and register 0x19 altered after saving. The await can then
        // only pass if applying the preset writes back the saved values: gain 21.0 and register
        // 00000000.
        mic.registers.put(0x19, "00000002");
        // Delivering RESULT_OK with the list's result intent to mic setup is what makes it load
        // the file and apply it.
        shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "21.0".equals(mic.values.get("inputGain")) && "00000000".equals(mic.registers.get(0x19));
            }
        });
    }

    @Test
    public void aPresetFileThatCannotBeReadLeavesTheDeviceAsItIs() {
        connect();
        MicSetupUI ui = open();
        setGain(ui, 50, "18.0");
        ui.findViewById(R.id.custom_preset_layout).performClick();
        // The intent recorded by the click is reused, so the delivered result matches the pending
        // request.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The chosen preset's file is gone by the time the list hands its path back.
        shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putExtra("presetPath", new File(dir, "Gone").getPath()));
        // 1100 ms of looper time, 300 ms of real time and one more frame give any attempt to apply
        // the missing file time to reach the microphone; gain must still read 18.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        sleep(300);
        idle();
        assertEquals("18.0", mic.values.get("inputGain"));
    }
}
